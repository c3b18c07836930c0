// Stand-in for the host platform: a printable reference to any object (class and unid).
package z9.meta.intermediate;

import z9.om.IntUnique;

public class ObjRef {
	private final Class<?> clazz;
	private final Object obj;

	public ObjRef(Object obj) {
		this(obj == null ? null : obj.getClass(), obj);
	}

	public ObjRef(Class<?> clazz, Object obj) {
		this.clazz = clazz;
		this.obj = obj;
	}

	@Override
	public String toString() {
		String type = clazz == null ? "null" : clazz.getSimpleName();
		return type + "[" + (obj instanceof IntUnique ? "unid=" + ((IntUnique) obj).getUnid() : String.valueOf(obj)) + "]";
	}
}
