// Stand-in for the host's local memory cache region: items by key, with a lifetime and a size cap.
package kd.bos.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In this stub a full region drops its oldest-inserted item, re-putting a key makes it newest, and
 * expired items go only when read.
 */
public class LocalMemoryCache<V> {
    private final int timeoutSeconds;
    private final int maxItemSize;
    private final Map<String, Object[]> items = new LinkedHashMap<>();

    public LocalMemoryCache(CacheConfigInfo config) {
        this.timeoutSeconds = config == null ? 0 : config.getTimeout();
        this.maxItemSize = config == null ? 0 : config.getMaxItemSize();
    }

    @SuppressWarnings("unchecked")
    public synchronized V get(String key) {
        Object[] item = items.get(key);
        if (item == null) {
            return null;
        }
        if (timeoutSeconds > 0 && System.currentTimeMillis() > (Long) item[1]) {
            items.remove(key);
            return null;
        }
        return (V) item[0];
    }

    public synchronized boolean contains(String key) {
        return get(key) != null;
    }

    public synchronized void put(String key, V value) {
        items.remove(key);
        if (maxItemSize > 0 && items.size() >= maxItemSize) {
            Iterator<String> oldest = items.keySet().iterator();
            oldest.next();
            oldest.remove();
        }
        items.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    public synchronized void remove(String key) {
        items.remove(key);
    }

    public synchronized void clear() {
        items.clear();
    }
}
