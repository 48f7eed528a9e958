package com.ah.nms.worker.report.refactor;

import com.ah.nms.service.report.Request;

import java.util.List;

/**
 * basic frames of filter part
 * Generate: filter expression
 * filter values
 */
public interface IFilterPart {
    public void setRequest(Request _request);

    public String getFilterExpression();

    public List<Object> getFilterValues();

    public void setTableAlias(String _tableAlias);
}
