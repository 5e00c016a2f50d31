/*
 * Fixed-size thread pool whose workers set their own Android thread priority and carry numbered
 * names built from a prefix. Tasks queue without bound, and idle workers exit after the
 * keep-alive. serialExecutor gives a view that runs submitted tasks one at a time, in order, on
 * the pool.
 */
package app.media;

import android.os.Process;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PriorityThreadPool extends ThreadPoolExecutor {

    public PriorityThreadPool(int numThreads, long keepAliveTime, TimeUnit unit, String namePrefix, int defaultPriority) {
        super(
                numThreads,
                numThreads,
                keepAliveTime,
                unit,
                new LinkedBlockingQueue<Runnable>(),
                new PriorityThreadFactory(namePrefix, defaultPriority));
        // Lets even core threads die when idle. ThreadPoolExecutor rejects this with
        // IllegalArgumentException unless keepAliveTime is greater than zero.
        allowCoreThreadTimeOut(true);
    }

    public final Executor serialExecutor() {
        // Each call returns a new executor with its own queue, so ordering holds only among tasks
        // given to the same one.
        return new SerialExecutor(this);
    }

    public static final class SerialExecutor implements Executor {

        public final ArrayDeque<Runnable> tasks;
        public final Executor executor;
        public Runnable active;

        public SerialExecutor(Executor executor) {
            this.executor = executor;
            tasks = new ArrayDeque<Runnable>();
        }

        @Override
        public synchronized void execute(final Runnable command) {
            tasks.addLast(new Runnable() {
                @Override
                public void run() {
                    try {
                        command.run();
                    } finally {
                        // Scheduling in finally keeps the queue moving even when a task throws.
                        scheduleNext();
                    }
                }
            });
            // A task is started only when none is running; otherwise the running task's wrapper
            // picks up the next one when it finishes.
            if (active == null) {
                scheduleNext();
            }
        }

        public final synchronized void scheduleNext() {
            if ((active = tasks.pollFirst()) != null) {
                executor.execute(active);
            }
        }

    }

    public static final class PriorityThreadFactory implements ThreadFactory {

        public final AtomicInteger counter;
        public final int priority;
        public final String namePrefix;

        public PriorityThreadFactory(String namePrefix, int priority) {
            this.priority = priority;
            this.namePrefix = namePrefix;
            counter = new AtomicInteger();
        }

        @Override
        public Thread newThread(Runnable r) {
            // Threads are named prefix1, prefix2, and so on.
            return new PriorityThread(r, namePrefix + counter.incrementAndGet(), priority);
        }

    }

    public static final class PriorityThread extends Thread {

        public final int priority;

        public PriorityThread(Runnable target, String name, int priority) {
            super(target, name);
            this.priority = priority;
        }

        @Override
        public void run() {
            // Process.setThreadPriority applies to the calling thread, so it must run here on the
            // new thread rather than in the factory.
            Process.setThreadPriority(priority);
            super.run();
        }

    }

}
