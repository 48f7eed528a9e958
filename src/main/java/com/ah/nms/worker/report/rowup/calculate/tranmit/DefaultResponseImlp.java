/*
 * Takes GroupInfo objects from WorkerMgr's BasicQueue without blocking and runs each one on the
 * shared ThreadPool as a Task that calls executeDBQuery. Because every Task runs through this one
 * instance, the synchronized record update in executeDBQuery serializes those updates across its
 * tasks. stop destroys the pool.
 */
package com.ah.nms.worker.report.rowup.calculate.tranmit;

import com.ah.common.schedule.GroupInfo;
import com.ah.common.schedule.tranmit.BasicQueue;
import com.ah.nms.worker.report.rowup.calculate.BasicPoolTask;
import com.ah.nms.worker.report.rowup.calculate.ThreadPool;
import com.ah.nms.worker.report.rowup.calculate.WorkerMgr;

public class DefaultResponseImlp extends BasicReponse {
	private BasicQueue queue;

	/**
	 * Singleton pool, shared with anything else that uses ThreadPool.getInstance().
	 */
	ThreadPool threadPool = ThreadPool.getInstance();

	public DefaultResponseImlp() {
		queue = WorkerMgr.getInstance().getQueue();
	}

	@Override
	public Object executeGroupInfo(GroupInfo info) {
		Task task = new Task(info);
		// setCreateFakeDataTask is passed true only for granularity 8.
		task.setCreateFakeDataTask(info.getGranularity() == 8);
		threadPool.addTask(task);
		return null;
	}

	private class Task extends BasicPoolTask {

		private GroupInfo groupInfo;

		public Task(GroupInfo groupInfo) {
			this.groupInfo = groupInfo;
		}

		@Override
		public void run() {
			// Calls the outer instance's executeDBQuery, so all tasks share its lock.
			boolean isOK = executeDBQuery(groupInfo);

			if (!isOK) {
				logger.info("Worker rollup failed. Group: "
						+ groupInfo.getMetricGroup() + " sample: "
						+ groupInfo.getGranularity() + " start time : "
						+ groupInfo.getStartTime());
			}
		}

		@Override
		public BasicPoolTask[] taskCore() throws Exception {
			return null;
		}

		@Override
		protected boolean useDb() {

			return false;
		}

		@Override
		protected boolean needExecuteImmediate() {

			return false;
		}

		@Override
		public String info() {

			return groupInfo.toString();
		}

	}

	@Override
	public GroupInfo getGroupInfo() {

		// Fetched again lazily when WorkerMgr had no queue at construction or setQueue was given
		// null.
		if (queue == null) {// 判断队列是否存在
			queue = WorkerMgr.getInstance().getQueue();
		}

		// Returns null at once when the queue is empty, so callers must expect null and do their
		// own waiting.
		if (queue.empty()) {// 判断队列是否为空
			return null;
		}
		return queue.get();
	}

	public BasicQueue getQueue() {
		return queue;
	}

	public void setQueue(BasicQueue queue) {
		this.queue = queue;
	}

	@Override
	public void stop() {
		// Destroys the singleton pool itself, which affects every user of
		// ThreadPool.getInstance().
		threadPool.destroy();
	}

}
