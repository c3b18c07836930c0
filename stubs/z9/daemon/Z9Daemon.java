// Stand-in for the host platform: the daemon's main. It reads a settings file (.properties), builds
// the globals and runs the ZK Omni driver, whose licence check refuses to start it here.
package z9.daemon;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import z9.config.ZkOmniDriverConfig;
import z9.drivers.zkteco.omni.ZkOmniDriver;

public class Z9Daemon {
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Z9Daemon <settings.properties>");
            System.exit(2);
        }
        Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get(args[0]))) {
            settings.load(in);
        }

        WebServerConfig webServerConfig = new WebServerConfig();
        webServerConfig.setListenPort(Integer.parseInt(settings.getProperty("listenPort", "0").trim()));
        webServerConfig.setUseHttps(Boolean.parseBoolean(settings.getProperty("useHttps", "false").trim()));
        if (settings.getProperty("keystore") != null) {
            KeystoreConfig keystoreConfig = new KeystoreConfig();
            keystoreConfig.setKeystore(settings.getProperty("keystore").trim());
            keystoreConfig.setKeystorePassword(settings.getProperty("keystorePassword"));
            webServerConfig.setKeystoreConfig(keystoreConfig);
        }
        ZkOmniDriverConfig driverConfig = new ZkOmniDriverConfig();
        driverConfig.setWebServerConfig(webServerConfig);
        if (settings.getProperty("numExecutorThreads") != null) {
            driverConfig.setNumExecutorThreads(Integer.valueOf(settings.getProperty("numExecutorThreads").trim()));
        }
        SoftwareUpdateConfig softwareUpdateConfig = new SoftwareUpdateConfig();
        softwareUpdateConfig.setSoftwareUpdatePath(settings.getProperty("softwareUpdatePath"));

        Z9DaemonGlobals globals = new Z9DaemonGlobals();
        globals.getDaemonConfig().setZkOmniDriverConfig(driverConfig);
        globals.getDaemonConfig().setSoftwareUpdateConfig(softwareUpdateConfig);
        globals.getDaemonConfig().setDbUrl(settings.getProperty("dbUrl"));

        ZkOmniDriver driver = new ZkOmniDriver();
        try {
            driver.run(globals, new ThreadGroup("z9-drivers"));
        } catch (Exception e) {
            System.err.println(ZkOmniDriver.NAME + " not started: " + e.getMessage());
            System.exit(1);
        }
    }
}
