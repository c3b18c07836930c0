// Stand-in for the host platform: where the web server's keystore is and its password.
package z9.daemon;

public class KeystoreConfig {
    private String keystore;
    private String keystorePassword;

    public String getKeystore() { return keystore; }
    public void setKeystore(String keystore) { this.keystore = keystore; }
    public String getKeystorePassword() { return keystorePassword; }
    public void setKeystorePassword(String keystorePassword) { this.keystorePassword = keystorePassword; }
}
