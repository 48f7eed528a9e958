/*
 * Pairs an application id with its byte total. The natural order is by descending usage, so
 * Collections.sort puts the heaviest application first. Equal totals compare as 0, and the
 * application id does not break ties.
 */
package com.ah.nms.worker.report.approllup;

import java.io.Serializable;

public class ApplicationUsage implements Comparable<ApplicationUsage>,Serializable{
    private static final long serialVersionUID = -6258173625890816955L;
    private int application;
    private long usage;

    public ApplicationUsage() {
        super();
    }
    public ApplicationUsage(int application, long usage) {
        super();
        this.setApplication(application);
        this.setUsage(usage);
    }
    public int getApplication() {
        return application;
    }
    public void setApplication(int application) {
        this.application = application;
    }
    public long getUsage() {
        return usage;
    }
    public void setUsage(long usage) {
        this.usage = usage;
    }
    @Override
    public int compareTo(ApplicationUsage au) {
        if(this.getUsage() > au.getUsage()){
            return -1;
        }else if(this.getUsage() < au.getUsage()){
            return 1;
        }else{
            return 0;
        }
    }
    @Override
    public String toString() {
        return "application=" + this.getApplication() + ",\tusage=" +this.getUsage() +"\n";
    }
}
