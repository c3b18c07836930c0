// Stand-in for the host platform: data formats of biometric samples (toString gives the constant's name).
package z9.om.cred.bio;

public enum BioFormat {
	FINGERPRINT_ZK_ACCESS,
	ZK9,
	ZK10,
	ZK_TEMPLATE_V10,
	ZKBIOPROX_4096_BASE64,
	ZKBIOPROX_16384_BASE64,
	FACE_JPEG,
	FACE_ZK_ACCESS,
	FACE_ZK_ACCESS_NIR,
	PALM_JPEG,
	PALM_ZK_ACCESS,
	FINGER_VEIN_ZK_ACCESS,
	IRIS_ZK_ACCESS,
	RETINA_ZK_ACCESS,
	VOICE_ZK_ACCESS
}
