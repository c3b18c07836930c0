// Stand-in for the host platform: what drivers share through the daemon. There is no distributed
// cache here; claims are kept in-process, one distributor per platform and driver class.
package z9.daemon;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import z9.drivers.apisync.DriverManagedStateDistributor;
import z9.drivers.redis.DistributedCache;
import z9.om.dev.DevPlatform;

public class DriverCoordinator {
    private final Map<String, DriverManagedStateDistributor> distributors = new ConcurrentHashMap<>();

    public DistributedCache getDistributedCache() {
        return null;
    }

    public DriverManagedStateDistributor getDriverManagedStateDistributor(DevPlatform devPlatform, String driverClassName) {
        return distributors.computeIfAbsent(devPlatform + "/" + driverClassName, k -> new DriverManagedStateDistributor());
    }
}
