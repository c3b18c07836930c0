// Stand-in for the host platform: one object's sync task for a destination (Kotlin, because callers
// pass named arguments): the element, the object, the spec to execute once applied, and the device
// update or delete built for it.
package z9.drivers.apisync

import z9.drivers.sync.SyncUpdateSpec
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement

class ApiSyncTaskElement(
    val syncStateElement: SyncStateElement,
    objType: SyncObjType,
    pojoClass: Class<*>,
    val objUnid: Int,
    pojo: Any?,
    val syncUpdateSpec: SyncUpdateSpec?
) {
    val syncObjType: SyncObjType = objType
    val obj: Any? = pojo
    var apiUpdate: Any? = null
    var apiDelete: Any? = null
}
