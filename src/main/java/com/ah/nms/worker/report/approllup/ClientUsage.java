/*
 * Collects one client's per-application totals along with their sum. addApplicationUsage keeps
 * usage equal to the sum of the added entries. The setters replace the list or the total
 * separately, with no recalculation.
 */
package com.ah.nms.worker.report.approllup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClientUsage implements Serializable {
    private static final long serialVersionUID = -3647501447731384110L;
    private long usage;
    private List<ApplicationUsage> applicationUsages = new ArrayList<ApplicationUsage>();
    public void addApplicationUsage(ApplicationUsage au){
        // The total includes entries for application 0, which the rollup selection skips but still
        // uses as part of the denominator.
        this.usage += au.getUsage();
        this.applicationUsages.add(au);
    }
    public long getUsage() {
        return usage;
    }
    public void setUsage(long usage) {
        this.usage = usage;
    }
    public List<ApplicationUsage> getApplicationUsages() {
        return applicationUsages;
    }
    public void setApplicationUsages(List<ApplicationUsage> applicationUsages) {
        this.applicationUsages = applicationUsages;
    }

}
