// Stand-in for the host's thread pools; tasks run with the caller's request context.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Phaser;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.context.RequestContext;

public class ThreadPools {
    private static final ExecutorService ONCE = Executors.newCachedThreadPool(daemon());
    private static final Phaser RUNNING = new Phaser(1);

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(coreSize, Math.max(coreSize, maxSize), 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), daemon());
        executor.allowCoreThreadTimeOut(true);
        return new ThreadPool(executor);
    }

    /** Runs the task once on a pool thread. */
    public static void executeOnce(String name, Runnable task) {
        RUNNING.register();
        RequestContext ctx = RequestContext.get();
        ONCE.execute(() -> {
            try {
                RequestContext.set(ctx);
                task.run();
            } finally {
                RUNNING.arriveAndDeregister();
            }
        });
    }

    /** Host side: waits until every task given to executeOnce has ended. */
    public static void awaitTasks() {
        RUNNING.arriveAndAwaitAdvance();
    }

    static <T> Callable<T> withContext(Callable<T> task) {
        RequestContext ctx = RequestContext.get();
        return () -> {
            RequestContext.set(ctx);
            return task.call();
        };
    }

    private static java.util.concurrent.ThreadFactory daemon() {
        return r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        };
    }
}
