// Stand-in for the host platform: the device platforms this daemon runs.
package z9.platform;

import java.util.Set;

import z9.om.dev.DevPlatform;

public class DevPlatformMgr {
    private static final Set<DevPlatform> DAEMON_PLATFORMS = Set.of(DevPlatform.ZK_OMNI);

    public static void verifyDevPlatformsContains(DevPlatform devPlatform) {
        if (devPlatform == null || !DAEMON_PLATFORMS.contains(devPlatform)) {
            throw new IllegalStateException("Dev platform not run by this daemon: " + devPlatform);
        }
    }
}
