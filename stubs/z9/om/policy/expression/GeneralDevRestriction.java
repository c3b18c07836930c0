// Stand-in for the host platform: a restriction naming devices.
package z9.om.policy.expression;

import java.util.HashSet;
import java.util.Set;

import z9.om.dev.Dev;

public class GeneralDevRestriction {
	private Set<Dev> devs = new HashSet<>();

	public Set<Dev> getDevs() { return devs; }
	public void setDevs(Set<Dev> devs) { this.devs = devs; }
}
