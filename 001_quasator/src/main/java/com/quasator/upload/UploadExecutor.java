/*
 * Process-wide pool that runs upload tasks, created on the first getInstance call.
 */
package com.quasator.upload;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class UploadExecutor {

	private static UploadExecutor instance;

	private BlockingQueue<Runnable> queue;

	private ThreadPoolExecutor executor = null;

	private UploadExecutor() {
		this.queue = new ArrayBlockingQueue<Runnable>(50);
		// With one core thread and a 50-slot queue, tasks run one at a time; more threads, up to
		// 20, start only once the queue is full.
		this.executor = new ThreadPoolExecutor(1, 20, 30L,
				TimeUnit.SECONDS, this.queue);
	}

	public static UploadExecutor getInstance() {
		if (instance == null) {
			instance = new UploadExecutor();
		}
		return instance;
	}

	public final void execute(Runnable runnable) {
		this.executor.execute(runnable);
	}

	/**
	 * Only affects tasks still waiting in the queue; a task that is already running is not
	 * interrupted.
	 */
	public final void cancel(Runnable runnable) {
		this.executor.remove(runnable);
	}
}
