/*
 * Selects the column as distinct values and adds a getOriginal over a raw row list that returns
 * the number of rows, or 0 for null; conversion is inherited unchanged.
 */
package com.ah.nms.worker.report.breakdown;

import java.util.List;
import java.util.Map;

public class GeneralCDBreakDown extends GeneralBreakDown {

    public GeneralCDBreakDown(String column) {
        super(column);
        
    }
    
    public GeneralCDBreakDown(String column, boolean useOldExpress) {
        super(column, useOldExpress);
        
    }
    
	@Override
	public String getColumnSQL() {
		return "distinct " + getColumnName();
	}

	@SuppressWarnings("rawtypes")
	public Object getOriginal(List<Map> datas) {
		if (datas == null) {
			return 0;
		}
		return datas.size();
	}

}
