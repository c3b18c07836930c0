// Stand-in for the host platform: what a policy action runs for: the devices that triggered it.
package z9.drivers.policy;

import java.util.LinkedHashSet;
import java.util.Set;

import z9.om.dev.Dev;

public class PolicyActionContext {
    private final Set<Dev> devs;

    public PolicyActionContext(Set<Dev> devs) {
        this.devs = new LinkedHashSet<>(devs);
    }

    public Set<Dev> getDevs() {
        return devs;
    }
}
