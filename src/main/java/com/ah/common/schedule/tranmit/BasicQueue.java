package com.ah.common.schedule.tranmit;

import com.ah.common.schedule.GroupInfo;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Thread-safe FIFO of rollup jobs.
 */
public class BasicQueue {

	/**
	 * Non-blocking: get() returns null at once when the queue is empty.
	 */
	private final Queue<GroupInfo> groups = new ConcurrentLinkedQueue<GroupInfo>();

	public void put(GroupInfo group) {
		groups.add(group);
	}

	/**
	 * Only a snapshot: another thread may take the last job before get(), so check get() for null.
	 */
	public boolean empty() {
		return groups.isEmpty();
	}

	/**
	 * Takes the next job, null when there is none.
	 */
	public GroupInfo get() {
		return groups.poll();
	}
}
