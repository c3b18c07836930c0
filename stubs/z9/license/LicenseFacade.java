// Stand-in for the host platform: the licence check. The licence server it needs can't be had here,
// so every platform is refused.
package z9.license;

import z9.om.dev.DevPlatform;

public class LicenseFacade {
    public static void verifyDevPlatformForDriver(DevPlatform devPlatform) {
        throw new SecurityException("No licence for dev platform " + devPlatform + ": the licence server cannot be reached");
    }
}
