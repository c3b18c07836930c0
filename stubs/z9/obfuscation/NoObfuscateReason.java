// Stand-in for the host platform: why a class must keep its names through obfuscation.
package z9.obfuscation;

public enum NoObfuscateReason {
	REFLECTION
}
