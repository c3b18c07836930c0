// Stand-in for the host platform: a key-value cache that drivers may share between processes.
package z9.drivers.redis;

import java.io.Serializable;

public interface DistributedCache {
    Object get(String key);

    void put(String key, Serializable value);

    boolean containsKey(String key);

    void remove(String key);
}
