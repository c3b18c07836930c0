// Stand-in for the host platform: biometric technologies.
package z9.om.cred.bio;

public enum BioTechnology {
	FINGERPRINT,
	FP,
	ZK9,
	ZK10,
	FACE,
	FACE0,
	FACE1,
	FACE2,
	FACE3,
	FACE4,
	FACE_NEAR_INFRARED,
	PALM,
	PALM_PRINT,
	PALM_VEIN,
	FINGER_VEIN,
	IRIS,
	RETINA,
	VOICE,
	MULTITECH
}
