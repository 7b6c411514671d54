// Stand-in for the host's user cache: each user's main org id, in a local memory region.
package kd.bos.user.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;

public class UserCache {

    /** Sets the user's main org id; null removes it. */
    @SuppressWarnings("unchecked")
    public static void updateUserMainOrgIdCache(String userId, Long mainOrgId) {
        LocalMemoryCache<Long> cache = CacheFactory.getCommonCacheFactory().getOrCreateLocalMemoryCache("user", "mainorg");
        if (mainOrgId == null) {
            cache.remove(userId);
        } else {
            cache.put(userId, mainOrgId);
        }
    }
}
