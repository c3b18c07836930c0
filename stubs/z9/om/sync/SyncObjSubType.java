// Stand-in for the host platform: sub types of synced objects, by concrete class or data format.
package z9.om.sync;

import z9.om.cred.Cred;
import z9.om.cred.bio.BioFormat;
import z9.om.cred.bio.BioSample;
import z9.om.cred.bio.BioSampleData;
import z9.om.cred.dataformat.binary.BinaryFormat;

public enum SyncObjSubType {
	CRED_DOOR,
	DATA_FORMAT_BINARY,
	TEMPLATE_V10,
	BIO_PHOTO,
	BIO_DATA_13773;

	/** The sub type of a synced object, or null when it has none. */
	public static SyncObjSubType forObjectIfSyncObj(Object o) {
		if (o instanceof Cred) return CRED_DOOR;
		if (o instanceof BinaryFormat) return DATA_FORMAT_BINARY;
		if (o instanceof BioSampleData) {
			BioSample sample = ((BioSampleData) o).getSample();
			BioFormat format = sample == null ? null : sample.getFormat();
			if (format == BioFormat.ZK_TEMPLATE_V10) return TEMPLATE_V10;
			if (format == BioFormat.ZKBIOPROX_4096_BASE64 || format == BioFormat.ZKBIOPROX_16384_BASE64) return BIO_DATA_13773;
			return BIO_PHOTO;
		}
		return null;
	}
}
