/*
 * Runs a polling loop that pulls GroupInfo jobs from an IBasicResponse source and hands each job
 * back to that source to execute. When no job is waiting, it sleeps five seconds. A shared
 * instance also holds the logger and the configuration path that MetricFactory reads. stop clears
 * the loop flag and then stops the source.
 */
package com.ah.nms.worker.report.rowup.calculate;

import com.ah.common.schedule.GroupInfo;
import com.ah.common.schedule.tranmit.BasicQueue;
import com.ah.common.schedule.tranmit.IBasicResponse;
import com.ah.nms.worker.report.rowup.calculate.tranmit.ActiveMQResponseImpl;

import org.apache.commons.logging.Log;

public class WorkerMgr {

    private IBasicResponse receiveFactory;	
    // worker log handler
    private static Log logger ;
    
    //config file path
    private  String configurePath;

	private boolean init = false;
	
	/**
	 * Read on each loop pass; volatile, so a stop() from another thread is seen there.
	 */
	volatile Boolean signal = true;
	
    private BasicQueue queue;
	
    private static WorkerMgr instance = new WorkerMgr();
    
    public static WorkerMgr getInstance() {
    	return instance;
    }
    
	public IBasicResponse getReceiveFactory() {
		return receiveFactory;
	}

	public void setReceiveFactory(IBasicResponse receiveFactory) {
		this.receiveFactory = receiveFactory;
	}
	
	/**
	 * worker method , enable to receive the Group Info and execute the operation.
	 * @param groupInfo
	 */
	public void receive(GroupInfo groupInfo){	
		//start to poll 
		while(signal){
			// receive the message
			groupInfo = receiveFactory.getGroupInfo();	
			// The incoming argument has already been replaced by the fetched job, so its value
			// never matters, and main passes null.
			if(groupInfo != null) {
				logger.debug("Prepare execute groupInfo : " + groupInfo.toString());
				receiveFactory.executeGroupInfo(groupInfo);
			    groupInfo = null;
			} else {
				try {
					// An interrupt only cuts this wait short; the loop ends only once signal turns
					// false, after the current job or wait finishes.
					Thread.sleep(5000L);
					logger.debug("Waiting ...  groupInfo job ");
				} catch (InterruptedException e) {
					logger.error("Worker Thread : ", e);
				}
			}
		}
	}

	public BasicQueue getQueue() {
		return queue;
	}

	public void setQueue(BasicQueue queue) {
		this.queue = queue;
	}

	public Boolean getSignal() {
		return signal;
	}
	
	public void setSignal(Boolean signal) {
		this.signal = signal;
	}
	
	public void stop(){
		// The flag is cleared first so the loop exits after its current pass rather than polling
		// again.
		this.signal = false;
		 this.receiveFactory.stop();
	}

	public static void main(String[] args) {
		// Uses its own instance rather than the shared one, with an ActiveMQ-backed source.
		WorkerMgr worker = new WorkerMgr();
		worker.setReceiveFactory(new ActiveMQResponseImpl());
		worker.receive(null);
	}

	public void setLogger(Log logger) {
		// The logger is static, so setting it through any instance changes it for all.
		WorkerMgr.logger = logger;
	}

	public Log getLogger() {
		return logger;
	}

	public String getConfigurePath() {
		return configurePath;
	}

	public void setConfigurePath(String configurePath) {
		this.configurePath = configurePath;
	}
}
