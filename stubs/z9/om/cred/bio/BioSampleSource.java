// Stand-in for the host platform: where a biometric sample came from.
package z9.om.cred.bio;

public enum BioSampleSource {
	UNSPECIFIED
}
