package com.ah.nms.worker.report.rowup.calculate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Unit of work for the ThreadPool. By default run() does taskCore() and queues the tasks it
 * returns.
 */
public abstract class BasicPoolTask implements Runnable {

	private static Log logger = LogFactory.getLog("quartzinfo");

	// set for granularity-8 (fake data) jobs
	private boolean createFakeDataTask;

	public void setCreateFakeDataTask(boolean createFakeDataTask) {
		this.createFakeDataTask = createFakeDataTask;
	}

	@Override
	public void run() {
		try {
			BasicPoolTask[] next = taskCore();
			if (next != null) {
				for (BasicPoolTask task : next) {
					// addTask may run a follow-up at once, in this thread and inside this run(),
					// before the remaining follow-ups are handed on.
					ThreadPool.getInstance().addTask(task);
				}
			}
		} catch (Exception e) {
			// Exceptions are logged and dropped here. A throw from taskCore or addTask leaves the
			// remaining follow-ups unqueued.
			logger.error("BasicPoolTask.run(): " + info(), e);
		}
	}

	/**
	 * The work; returns follow-up tasks or null.
	 */
	public abstract BasicPoolTask[] taskCore() throws Exception;

	protected abstract boolean useDb();

	/**
	 * True to run in the caller's thread instead of the pool.
	 */
	protected abstract boolean needExecuteImmediate();

	/**
	 * Text for the log.
	 */
	public abstract String info();
}
