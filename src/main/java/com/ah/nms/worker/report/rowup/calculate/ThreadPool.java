package com.ah.nms.worker.report.rowup.calculate;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared pool that runs rollup tasks.
 */
public class ThreadPool {

	// a few threads: each rollup task holds a database connection while it runs
	private static final int THREADS = 4;

	/**
	 * Built when the class loads, so every caller shares one executor.
	 */
	private static final ThreadPool instance = new ThreadPool();

	private final ExecutorService executor = Executors.newFixedThreadPool(THREADS);

	public static ThreadPool getInstance() {
		return instance;
	}

	public void addTask(BasicPoolTask task) {
		if (task.needExecuteImmediate()) {
			// This runs in the caller's thread. When called from BasicPoolTask.run it nests, so a
			// chain of immediate tasks deepens the stack.
			task.run();
		} else {
			// After destroy() the executor rejects new tasks with RejectedExecutionException.
			executor.execute(task);
		}
	}

	/**
	 * Stops taking tasks; queued ones still run.
	 */
	public void destroy() {
		executor.shutdown();
	}
}
