// Stand-in for the host's cache factory: named local memory regions of this JVM.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In this stub regions live only in this JVM, keyed by region and type.
 */
public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, LocalMemoryCache<?>> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    @SuppressWarnings("rawtypes")
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return regions.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache<>(config));
    }

    @SuppressWarnings("rawtypes")
    public LocalMemoryCache getOrCreateLocalMemoryCache(String region, String type) {
        return $getOrCreateLocalMemoryCache(region, type, null);
    }
}
