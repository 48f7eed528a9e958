/*
 * Restricts rows to the requesting domain by matching an owner column, qualified by a table alias.
 * When the request has no domain, the condition contributes nothing: empty text, no values, and it
 * is not mandatory.
 */
package com.ah.nms.worker.report.refactor.condition;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.refactor.IConditionPart;

public class DomainCondition implements IConditionPart {

	static final String CONDITIONS = "owner = ?";
	
	static final String [] TABLES = {};
	
	Object [] values = {};
	
	Request request ;
	
	String alias = "network_device_history";
	
	public DomainCondition(Request _request) {
		request = _request;
		
		if (needDomain()) {
			values = new Object [] { request.getDomain() };
		}
	}

	@Override
	public String conditions() {
		String domainFilter = "";
		
		domainFilter = CONDITIONS;
		
		// With the default alias, the text is "network_device_history.owner = ?".
		if (alias.length() > 0) {
			domainFilter = new StringBuilder()
							.append(alias)
							.append(".")
							.append(CONDITIONS).toString();
		}
		
		// The domain is checked again on each call rather than only at construction.
		return needDomain() ? domainFilter : "";
	}

	@Override
	public Object[] values() {
		return values;
	}

	@Override
	public String[] tables() {
		return TABLES;
	}

	private boolean needDomain () {
		return request.getDomain() != null;
	}
	
	@Override
	public boolean mandatory() {
		return needDomain();
	}
	
	@Override
	public void setTableAlias(String tablePre) {
		// A null or empty prefix is ignored, so the previous alias stays in force.
		if (tablePre != null && tablePre.length() > 0) {
			alias = tablePre;
		}
	}

}
