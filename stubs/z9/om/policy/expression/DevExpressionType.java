// Stand-in for the host platform: kinds of device expressions (SPECIFIC: the devices its restriction names).
package z9.om.policy.expression;

public enum DevExpressionType {
	SPECIFIC
}
