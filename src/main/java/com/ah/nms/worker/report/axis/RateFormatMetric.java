/*
 * Maps a metric column to a number cut to two decimal places, with the extra digits dropped rather
 * than rounded. For example, 12.3456 becomes 12.34 and -1.239 becomes -1.23. Constructors that
 * take no alias make one from the inherited alias counter.
 */
package com.ah.nms.worker.report.axis;

import com.ah.nms.worker.report.RelationBreakDown;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class RateFormatMetric extends MetricMapping {

    public RateFormatMetric(String column, String alias, boolean supportScopeBreakDown, RelationBreakDown relationBreakDown, boolean supportUserProfileBreakDown, MetricTable ... tables) {
        super(column, alias, supportScopeBreakDown, relationBreakDown, supportUserProfileBreakDown, tables);
    }
    
    public RateFormatMetric(String column, MetricTable ... tables) {
        // ALIAS_INDEX is read and then incremented, so two calls in a row get different aliases,
        // such as F_3 and then F_4.
        this(column, "F_" + ALIAS_INDEX++, false, null, false, tables);
    }
    
    public RateFormatMetric(String column, String alias, MetricTable ... tables) {
        super(column, alias, false, null, false, tables);
    }

    public RateFormatMetric(String column, boolean supportScopeBreakDown, RelationBreakDown relationBreakDown, boolean supportUserProfileBreakDown, MetricTable ... tables) {
        this(column, "F_" + ALIAS_INDEX++, supportScopeBreakDown, relationBreakDown, supportUserProfileBreakDown, tables);
    }
    
    @Override
    protected Object transform(Object value, int sample, MetricTable table) {
        // A null value falls through both branches and yields 0.0.
        double dv = 0;
        if (value instanceof Number) {
            dv = ((Number)value).doubleValue();
        } else if (value != null) {
            dv = (Double) value;
        }
        // Truncated to two decimals from the value's own decimal digits, so 0.29 stays 0.29.
        dv = BigDecimal.valueOf(dv).setScale(2, RoundingMode.DOWN).doubleValue();
        return dv;
    }
}
