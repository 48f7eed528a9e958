/*
 * One filter condition: where text, bound values, extra tables, alias, and whether FilterPart
 * keeps it.
 */
package com.ah.nms.worker.report.refactor;

// condition interface
public interface IConditionPart {
    public String conditions();

    public Object[] values();

    public String[] tables();

    public boolean mandatory();

    public void setTableAlias(String tableAlias);
}
