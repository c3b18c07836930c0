// Stand-in for the host platform: the daemon's settings (dbUrl null: DbFacade's in-memory default).
package z9.daemon;

import z9.config.ZkOmniDriverConfig;

public class DaemonConfig {
    private ZkOmniDriverConfig zkOmniDriverConfig;
    private SoftwareUpdateConfig softwareUpdateConfig;
    private String dbUrl;

    public ZkOmniDriverConfig getZkOmniDriverConfig() { return zkOmniDriverConfig; }
    public void setZkOmniDriverConfig(ZkOmniDriverConfig zkOmniDriverConfig) { this.zkOmniDriverConfig = zkOmniDriverConfig; }
    public SoftwareUpdateConfig getSoftwareUpdateConfig() { return softwareUpdateConfig; }
    public void setSoftwareUpdateConfig(SoftwareUpdateConfig softwareUpdateConfig) { this.softwareUpdateConfig = softwareUpdateConfig; }
    public String getDbUrl() { return dbUrl; }
    public void setDbUrl(String dbUrl) { this.dbUrl = dbUrl; }
}
