package z9.drivers.zkteco.omni.om

import java.io.Serializable
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import z9.om.cred.bio.BioTechnology
import z9.om.dev.DevModConfig

/** The device-module config of an Omni door (DevModConfigType.DOOR_ZK_OMNI). */
@Entity
open class ZkOmniDoorDevModConfig : DevModConfig(), Serializable {
    /** The technology a bio-only door mode accepts; null means face. */
    @Enumerated(EnumType.STRING)
    open var bioOnlyTechnology: BioTechnology? = null
}
