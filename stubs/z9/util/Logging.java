// Stand-in for the host platform: one-line renderings of objects for log lines.
package z9.util;

import z9.om.dev.types.DoorMode;
import z9.om.evt.Evt;
import z9.om.policy.DevAspectStatePolicyAssertion;
import z9.om.policy.expression.DevExpression;

public class Logging {
	public static String doorModeToString(DoorMode m) {
		if (m == null) return "null";
		return "DoorMode[unid=" + m.getUnid() + ", name=" + m.getName() + ", staticState=" + m.getStaticState()
			+ ", allowCard=" + m.getAllowCard() + ", allowUniquePin=" + m.getAllowUniquePin() + ", allowBio=" + m.getAllowBio()
			+ ", requireConfirmingPinWithCard=" + m.getRequireConfirmingPinWithCard()
			+ ", requireConfirmingPinWithBio=" + m.getRequireConfirmingPinWithBio()
			+ ", requireCardWithBio=" + m.getRequireCardWithBio() + ", requireIdNumWithBio=" + m.getRequireIdNumWithBio()
			+ ", firstCredUnlock=" + m.getFirstCredUnlock() + "]";
	}

	public static String evtToString(Evt e) {
		if (e == null) return "null";
		return "Evt[unid=" + e.getUnid() + ", evtCode=" + e.getEvtCode() + ", date=" + e.getDate() + ", devUnid=" + e.getDevUnid()
			+ ", devExternalId=" + e.getDevExternalId() + ", credUnid=" + e.getCredUnid() + ", credHolderUnid=" + e.getCredHolderUnid()
			+ ", data=" + e.getData() + "]";
	}

	public static String devAspectStatePolicyAssertionToString(DevAspectStatePolicyAssertion a) {
		if (a == null) return "null";
		DevExpression x = a.getDevExpression();
		return "DevAspectStatePolicyAssertion[doorMode=" + a.getDoorMode() + ", doorModeFromSchedLevel=" + a.getDoorModeFromSchedLevel()
			+ ", doorModeReset=" + a.isDoorModeReset() + ", devExpressionType=" + (x == null ? null : x.getType()) + "]";
	}
}
