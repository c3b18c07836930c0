// Stand-in for the host platform: makes a self-signed PKCS12 keystore (CN=localhost) with the JDK's
// keytool when the configured keystore file is missing.
package z9.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import z9.daemon.KeystoreConfig;

public class KeystoreUtil {
    public static void generateKeystoreIfMissing(KeystoreConfig keystoreConfig) throws IOException, InterruptedException {
        File keystore = new File(keystoreConfig.getKeystore());
        if (keystore.exists()) {
            return;
        }
        File dir = keystore.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        String password = keystoreConfig.getKeystorePassword();
        Process process = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", password, "-keypass", password)
                .redirectErrorStream(true)
                .start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed to create " + keystore + ": " + output);
        }
    }
}
