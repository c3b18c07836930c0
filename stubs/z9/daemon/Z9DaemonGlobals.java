// Stand-in for the host platform: what the daemon hands a driver when it runs it.
package z9.daemon;

import z9.drivers.diagnostics.HealthCheckHandler;

public class Z9DaemonGlobals {
    private DaemonConfig daemonConfig = new DaemonConfig();
    private DriverCoordinator driverCoordinator = new DriverCoordinator();
    private HealthCheckHandler healthCheckHandler = new HealthCheckHandler();
    private EvtNodeRef evtNodeRef;

    public DaemonConfig getDaemonConfig() { return daemonConfig; }
    public DriverCoordinator getDriverCoordinator() { return driverCoordinator; }
    public HealthCheckHandler getHealthCheckHandler() { return healthCheckHandler; }
    public EvtNodeRef getEvtNodeRef() { return evtNodeRef; }
}
