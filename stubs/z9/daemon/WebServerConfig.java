// Stand-in for the host platform: a driver web server's settings (listenPort 0: the driver's default).
package z9.daemon;

public class WebServerConfig {
    private int listenPort;
    private boolean useHttps;
    private KeystoreConfig keystoreConfig;

    public int getListenPort() { return listenPort; }
    public void setListenPort(int listenPort) { this.listenPort = listenPort; }
    public boolean isUseHttps() { return useHttps; }
    public void setUseHttps(boolean useHttps) { this.useHttps = useHttps; }
    public KeystoreConfig getKeystoreConfig() { return keystoreConfig; }
    public void setKeystoreConfig(KeystoreConfig keystoreConfig) { this.keystoreConfig = keystoreConfig; }
}
