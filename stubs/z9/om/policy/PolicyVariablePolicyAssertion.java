// Stand-in for the host platform: a policy assertion that sets a policy variable.
package z9.om.policy;

public class PolicyVariablePolicyAssertion {
}
