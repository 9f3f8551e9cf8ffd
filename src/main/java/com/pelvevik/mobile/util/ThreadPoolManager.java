/*
 * getInstance lazily creates the one manager, whose cached pool runs every task passed to addTask;
 * threads are named pool-task-1, pool-task-2 and so on.
 */
package com.pelvevik.mobile.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One shared pool for the app's background work. Tasks may block for long (socket reads,
 * logins), so the pool grows a thread per waiting task instead of queueing behind them.
 */
public class ThreadPoolManager {
	private static ThreadPoolManager instance;

	private final ExecutorService pool;

	private ThreadPoolManager() {
		// The counter lives as long as the pool, so thread numbers keep rising and are never
		// reused.
		final AtomicInteger count = new AtomicInteger();
		pool = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "pool-task-" + count.incrementAndGet());
				// Daemon threads never keep the JVM from exiting.
				t.setDaemon(true);
				return t;
			}
		});
	}

	public static synchronized ThreadPoolManager getInstance() {
		if (instance == null) {
			instance = new ThreadPoolManager();
		}
		return instance;
	}

	/**
	 * Runs the task on a pool thread. A Thread subclass is run as a plain Runnable.
	 */
	public void addTask(Runnable task) {
		pool.execute(task);
	}
}
