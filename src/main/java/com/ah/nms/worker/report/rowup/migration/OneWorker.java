/*
 * A mutable holder that pairs a string worker id with an IRepoWorkerLogical instance. The
 * constructor and setters store references as given, without null checks.
 */
package com.ah.nms.worker.report.rowup.migration;

import com.ah.nms.worker.report.rowup.calculate.IRepoWorkerLogical;

public class OneWorker {

    /**
     * The fields are package-private, so other classes in this package can read or replace them
     * without the accessors.
     */
    String workerId;
    IRepoWorkerLogical worker;

    public OneWorker(String workerId, IRepoWorkerLogical worker) {
        super();
        this.workerId = workerId;
        this.worker = worker;
    }

    public String getWorkerId() {
        return workerId;
    }

    public void setWorkerId(String workerId) {
        this.workerId = workerId;
    }

    public IRepoWorkerLogical getWorker() {
        return worker;
    }

    public void setWorker(IRepoWorkerLogical worker) {
        this.worker = worker;
    }

}
