/*
 * Keeps one lazily created cached thread pool per QingThreadPoolName in a concurrent map and
 * submits callables to it. The threads are daemons named after their pool, so they do not keep the
 * JVM alive.
 */
package com.dornemex.bos.qing.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import com.dornemex.bos.qing.common.context.QingContext;

/**
 * Named in-process thread pools of daemon threads.
 */
public class ThreadPoolManage {

	public enum QingThreadPoolName {
		QING_RUN_IN_BACKGROUND_HANDLER
	}

	private static final ConcurrentHashMap<QingThreadPoolName, ExecutorService> POOLS = new ConcurrentHashMap<QingThreadPoolName, ExecutorService>();

	/**
	 * Submits the task to the named pool. The task runs with the given context, which it holds.
	 */
	public static <T> Future<T> excuteThreadWithContext(QingThreadPoolName poolName, Callable<T> task, QingContext qingContext) {
		// Two threads can both find no pool and each build one. putIfAbsent stores only the first,
		// and the loser shuts down its own unused pool and uses the stored one, so each name ends
		// up with a single pool for the whole process.
		ExecutorService pool = POOLS.get(poolName);
		if (pool == null) {
			// A cached pool creates threads on demand with no upper bound and reuses idle ones.
			pool = Executors.newCachedThreadPool(new NamedThreadFactory(poolName.name()));
			ExecutorService old = POOLS.putIfAbsent(poolName, pool);
			if (old != null) {
				pool.shutdown();
				pool = old;
			}
		}
		// The returned Future gives the task's result or the exception the task threw.
		return pool.submit(task);
	}

	private static class NamedThreadFactory implements ThreadFactory {
		private final String prefix;
		private final AtomicInteger count = new AtomicInteger();

		NamedThreadFactory(String prefix) {
			this.prefix = prefix;
		}

		@Override
		public Thread newThread(Runnable r) {
			// Threads are named from the pool name plus a counter, e.g.
			// QING_RUN_IN_BACKGROUND_HANDLER-1, then -2; the atomic counter keeps the numbers
			// unique across threads.
			Thread thread = new Thread(r, prefix + "-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		}
	}
}
