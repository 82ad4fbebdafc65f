/*
 * Runs download tasks on one shared executor with 2 core threads, a queue of up to 50 waiting
 * tasks, growth to 20 threads once the queue is full, and a 30-second idle limit for extra
 * threads. cancel removes a task only while it is still queued.
 */
package com.quasator.download;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 下载线程池
 */
final class DownloadPool {
    private static DownloadPool instance;

    private ThreadPoolExecutor executor = null;
    private BlockingQueue<Runnable> taskQueue;

    private DownloadPool() {
        taskQueue = new ArrayBlockingQueue<Runnable>(50);
        executor = new ThreadPoolExecutor(2, // core pool size
                20, // 最大线程数
                30, // 线程最大空闲时间
                TimeUnit.SECONDS, taskQueue);
    }

    public static DownloadPool getInstance() {
        if (instance == null) {
            instance = new DownloadPool();
        }
        return instance;
    }

    public final void enqueue(Runnable runnable) {
        // With 20 threads busy and 50 tasks waiting, execute throws RejectedExecutionException
        // under the default policy.
        executor.execute(runnable);
    }

    public final void cancel(Runnable runnable) {
        executor.remove(runnable);
    }
}
