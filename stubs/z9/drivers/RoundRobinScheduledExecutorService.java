// Stand-in for the host platform: a fixed set of single-thread executors. Tasks with the same key run
// in order on the same thread (key % number of threads); tasks without a key go round robin.
package z9.drivers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RoundRobinScheduledExecutorService {
    private static final Logger logger = LogManager.getLogger(RoundRobinScheduledExecutorService.class);

    private final ScheduledThreadPoolExecutor[] executors;
    private final List<Thread> threads = new CopyOnWriteArrayList<>();
    private final AtomicInteger next = new AtomicInteger();

    public RoundRobinScheduledExecutorService(ThreadGroup threadGroup, String name, int numThreads) {
        executors = new ScheduledThreadPoolExecutor[numThreads];
        for (int i = 0; i < numThreads; i++) {
            String threadName = name + "-" + i;
            executors[i] = new ScheduledThreadPoolExecutor(1, r -> {
                Thread t = new Thread(threadGroup, r, threadName);
                t.setDaemon(true);
                threads.add(t);
                return t;
            });
            executors[i].prestartAllCoreThreads();
        }
    }

    private ScheduledThreadPoolExecutor executorFor(Integer key) {
        int i = key == null ? next.getAndIncrement() : key;
        return executors[Math.floorMod(i, executors.length)];
    }

    private static Runnable logging(String logPrefix, Runnable runnable) {
        return () -> {
            try {
                runnable.run();
            } catch (RuntimeException | Error e) {
                logger.warn(logPrefix + "task failed: " + e, e);
                throw e;
            }
        };
    }

    public Future<?> submit(Integer key, Runnable runnable) {
        return submit(key, "", runnable);
    }

    public Future<?> submit(Integer key, String logPrefix, Runnable runnable) {
        return executorFor(key).submit(logging(logPrefix, runnable));
    }

    public ScheduledFuture<?> schedule(Integer key, Runnable runnable, long delay, TimeUnit unit) {
        return executorFor(key).schedule(logging("", runnable), delay, unit);
    }

    /** Interrupts running tasks and drops queued ones; join waits for the threads to end. */
    public void shutdownNow() {
        for (ScheduledThreadPoolExecutor e : executors) {
            e.shutdownNow();
        }
    }

    public void join(int millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            for (ScheduledThreadPoolExecutor e : executors) {
                e.awaitTermination(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public List<Thread> getAllThreads() {
        return List.copyOf(threads);
    }
}
