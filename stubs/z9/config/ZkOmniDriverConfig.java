// Stand-in for the host platform: the ZK Omni driver's section of the daemon settings.
package z9.config;

import z9.daemon.WebServerConfig;

public class ZkOmniDriverConfig {
    private WebServerConfig webServerConfig = new WebServerConfig();
    private Integer numExecutorThreads;

    public WebServerConfig getWebServerConfig() { return webServerConfig; }
    public void setWebServerConfig(WebServerConfig webServerConfig) { this.webServerConfig = webServerConfig; }
    public Integer getNumExecutorThreads() { return numExecutorThreads; }
    public void setNumExecutorThreads(Integer numExecutorThreads) { this.numExecutorThreads = numExecutorThreads; }
}
