// Stand-in for the host platform: an expression that selects devices.
package z9.om.policy.expression;

public class DevExpression {
	private DevExpressionType type;
	private GeneralDevRestriction generalDevRestriction;

	public DevExpressionType getType() { return type; }
	public void setType(DevExpressionType type) { this.type = type; }

	public GeneralDevRestriction getGeneralDevRestriction() { return generalDevRestriction; }
	public void setGeneralDevRestriction(GeneralDevRestriction generalDevRestriction) { this.generalDevRestriction = generalDevRestriction; }
}
