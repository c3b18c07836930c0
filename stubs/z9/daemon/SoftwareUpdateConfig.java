// Stand-in for the host platform: where software-update (firmware) files are kept.
package z9.daemon;

public class SoftwareUpdateConfig {
    private String softwareUpdatePath;

    public String getSoftwareUpdatePath() { return softwareUpdatePath; }
    public void setSoftwareUpdatePath(String softwareUpdatePath) { this.softwareUpdatePath = softwareUpdatePath; }
}
