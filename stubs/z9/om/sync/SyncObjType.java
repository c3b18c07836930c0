// Stand-in for the host platform: the kinds of objects synced to devices, each with its domain class.
package z9.om.sync;

import z9.om.cred.Cred;
import z9.om.cred.bio.BioSampleData;
import z9.om.cred.dataformat.DataFormat;
import z9.om.cred.datalayout.DataLayout;
import z9.om.cred.priv.Priv;
import z9.om.credholder.CredHolder;
import z9.om.dev.Dev;
import z9.om.sched.Hol;
import z9.om.sched.HolType;
import z9.om.sched.Sched;

public enum SyncObjType {
	DEV(Dev.class),
	DATA_LAYOUT(DataLayout.class),
	DATA_FORMAT(DataFormat.class),
	HOL_TYPE(HolType.class),
	HOL(Hol.class),
	SCHED(Sched.class),
	PRIV(Priv.class),
	CRED_HOLDER(CredHolder.class),
	CRED(Cred.class),
	BIO_SAMPLE_DATA(BioSampleData.class);

	private final Class<?> domainClass;

	SyncObjType(Class<?> domainClass) {
		this.domainClass = domainClass;
	}

	/** Raw on purpose: callers take it as a Class of Object. */
	@SuppressWarnings("rawtypes")
	public Class getDomainClass() { return domainClass; }

	/** The first type whose domain class is, or is a superclass of, the given class; null if none. */
	public static SyncObjType forClass(Class<?> clazz) {
		for (SyncObjType t : values()) {
			if (t.domainClass.isAssignableFrom(clazz)) return t;
		}
		return null;
	}
}
