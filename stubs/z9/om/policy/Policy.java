// Stand-in for the host platform: a policy (its actions carry assertions).
package z9.om.policy;

public class Policy {
}
