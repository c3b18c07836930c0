// Stand-in for the host platform: a policy assertion about elevator floor access.
package z9.om.policy;

public class ElevatorFloorAccessPolicyAssertion {
}
