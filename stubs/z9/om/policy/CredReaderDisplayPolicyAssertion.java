// Stand-in for the host platform: a policy assertion about what a credential reader displays.
package z9.om.policy;

public class CredReaderDisplayPolicyAssertion {
}
