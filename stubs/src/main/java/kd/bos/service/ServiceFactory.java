// Stand-in for the host's service lookup: the first implementation registered for the type in
// META-INF/services (java.util.ServiceLoader).
package kd.bos.service;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static Object getService(Class<?> type) {
        return SERVICES.computeIfAbsent(type, t -> {
            Iterator<?> found = ServiceLoader.load(t).iterator();
            if (!found.hasNext()) {
                throw new IllegalStateException("No service registered for " + t.getName());
            }
            return found.next();
        });
    }
}
