package com.ah.nms.worker.report.refactor;

import com.ah.nms.service.report.Request;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Builds the where clause and its bound values from the condition class names carried in the
 * request.
 */
public class FilterPart implements IFilterPart {
    protected final Logger logger = Logger
            .getLogger(getClass());

    Request request;

    List<IConditionPart> conditions;

    String tableAlias = "";

    @Override
    public void setRequest(Request _request) {
        request = _request;
    }

    /**
     * @return the condition list
     */
    protected List<IConditionPart> getConditions() {
        // Built lazily once and cached. Later changes to the request or its conditions are not
        // picked up.
        if (conditions == null) {
            // set condition list
            conditions = new ArrayList<IConditionPart>();

            List<String> parts = request.getConditions();
            for (String part : parts) {
                // Each entry is a class name that must have a public constructor taking a Request.
                // Any failure is logged at debug level and skipped, except an
                // InvalidRequestException thrown by the constructor (which newInstance wraps in an
                // InvocationTargetException): it propagates to the caller.
                try {
                    @SuppressWarnings("unchecked")
                    Class<IConditionPart> clazz = (Class<IConditionPart>) Class
                            .forName(part);
                    Class<?>[] argType = new Class[]{Request.class};
                    Constructor<IConditionPart> constructor = clazz
                            .getConstructor(argType);
                    Object[] values = new Object[]{request};
                    IConditionPart conditionPart = constructor
                            .newInstance(values);
                    // Non-mandatory conditions are dropped, so they add neither SQL nor values.
                    if (conditionPart.mandatory()) {
                        conditions.add(conditionPart);
                    }
                } catch (Exception e) {
                    logger.debug("FilterPart.getConditions()", e);
                    if(e.getCause() instanceof InvalidRequestException){
                        throw (InvalidRequestException)e.getCause();
                    }
                }
            }
        }

        return conditions;
    }

    @Override
    public String getFilterExpression() {
        StringBuffer whereBuffer = new StringBuffer(" where ");
        StringBuffer tablesBuffer = new StringBuffer(" ");

        List<IConditionPart> condParts = getConditions();
        // No conditions produces a single space, so the caller can concatenate it without checks.
        if (condParts.size() == 0) {
            return " ";
        }

        for (int i = 0; i < condParts.size(); i++) {
            IConditionPart part = condParts.get(i);
            part.setTableAlias(tableAlias);

            String and = " and ";
            // The separator goes before each condition text but the first one written, so a part
            // with empty conditions leaves no dangling " and ".
            if (whereBuffer.length() == " where ".length()) {
                and = "";
            }

            String conditions = part.conditions();
            if (conditions.length() != 0) {
                whereBuffer.append(and + conditions);
            }

            // deal with conditions that need join
            String[] tables = part.tables();

            if (tables != null && tables.length != 0) {
                for (String table : tables) {
                    // Tables are deduplicated by whole name against the ones already collected.
                    // Each one is prefixed with a comma, to follow the caller's from list.
                    if ((tablesBuffer + ",").indexOf(", " + table + ",") == -1) {
                        tablesBuffer.append(", " + table);
                    }
                }
            }
        }

        // The result is the extra tables followed by the where clause, for example " , t2 where a
        // = ? and b = ?". Without any condition text the where is left out.
        return tablesBuffer.toString() + (whereBuffer.length() == " where ".length() ? "" : whereBuffer.toString());
    }

    @Override
    public List<Object> getFilterValues() {
        List<Object> values = new ArrayList<Object>();
        List<IConditionPart> condParts = getConditions();

        // Values are gathered in the same order as getFilterExpression writes the conditions,
        // which keeps them aligned with the placeholders.
        for (IConditionPart part : condParts) {
            Object[] vs = part.values();
            if (vs != null && vs.length != 0) {
                for (Object v : vs) {
                    values.add(v);
                }
            }
        }

        return values;
    }

    @Override
    public void setTableAlias(String _tableAlias) {
        tableAlias = _tableAlias;
    }
}
