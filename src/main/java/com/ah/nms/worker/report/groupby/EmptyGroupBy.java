/*
 * Grouping that adds nothing: an empty group-by expression and null tables and join.
 */
package com.ah.nms.worker.report.groupby;

public class EmptyGroupBy implements IGroupBy {

    @Override
    public String groupBy() {
        return "";
    }

    @Override
    public String tables() {
        return null;
    }

    @Override
    public String join() {
        return null;
    }

}
