package com.ah.nms.worker.report.breakdown;

import com.ah.common.async.Response;
import com.ah.nms.worker.report.Utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * breakdown for mac and hostname
 *
 */
public class UserClientBreakDown extends GeneralBreakDown {

    public UserClientBreakDown(String _columnName) {
        super(_columnName, true);
    }

    public UserClientBreakDown(String _columnName , boolean _useOldExpress)
    {
        super(_columnName, _useOldExpress, false);
    }

    public UserClientBreakDown(String _columnName , boolean _useOldExpress,boolean _isAverage)
    {
        super(_columnName, _useOldExpress, _isAverage);
    }

    @Override
    public List<Map<Object, Map>> convert(Connection connection, List<Map> datas)
            throws SQLException {

        // Empty or null input returns an empty list without touching the database.
        if (datas == null || datas.size() == 0)
        {
            return new Response.ListJAXB();
        }

        // mac->hostname
        Map<String, String> mapMacHostname = getMacHostname(connection, datas);

        // set extra map to convert method
        setExtraMap(mapMacHostname);

        return super.convert(connection, datas);
    }

    /**
     *
     * getNameValue .
     * @param data
     *            one line data from resultset
     * @param extra
     *            mac -> hostname
     * @return hostname, or the mac when no hostname is known
     */
    @Override
    protected Object getNameValue(Map data, Map extra)
    {
        String mac = (String)data.get(getColumnName());
        String hostname = (String)extra.get(mac);

        if (hostname == null)
            hostname = mac;

        return hostname;
    }

    /**
     *
     * getMacHostname .
     * @param connection
     *            db connection
     * @param datas
     *            result from db
     * @return Map
     *             mac -> hostname
     * @throws SQLException
     */
    private Map<String, String> getMacHostname(Connection connection,
            List<Map> datas) throws SQLException
    {
        // Lookups are split into blocks of Utils.MAX_BREAKDOWN_DATA_SIZE rows so that no single IN
        // list grows unbounded; results from all blocks are merged into one map.
        Map<String, String> mapMacHostname = new HashMap<String, String>();
        List<Map> tempDatas = new ArrayList<Map>();

        int pos = 0;
        // deal with data
        for (Map data : datas)
        {
            tempDatas.add(data);

            pos++;
            // divide all data into several block
            if (pos % Utils.MAX_BREAKDOWN_DATA_SIZE == 0)
            {
                mapMacHostname.putAll(getBatchMacHostname(connection, tempDatas));
                tempDatas.clear();
            }
        }

        // last block, need to deal too
        if (!tempDatas.isEmpty())
        {
            mapMacHostname.putAll(getBatchMacHostname(connection, tempDatas));
            tempDatas.clear();
        }

        return mapMacHostname;
    }

    /**
     *
     * getBatchMacHostname . one block, get batch mac hostname
     * @param connection
     *            db connection
     * @param datas
     *            data
     * @return Map
     *             mac -> hostname
     * @throws SQLException
     */
    private Map<String, String> getBatchMacHostname(Connection connection,
            List<Map> datas)
            throws SQLException
    {
        // macs as quoted text list
        StringBuffer sb = new StringBuffer();
        // MACs are hex text both in the rows and in client_device_info; a null value throws here.
        for (Map data : datas) {
            String mac = (String) data.get(getColumnName());
            sb.append("'" + mac.replace("'", "''") + "',");
        }
        // Drops the trailing comma. This method is only reached with a non-empty list, so the
        // buffer is never empty at this point.
        sb.deleteCharAt(sb.length()-1);
        sb.toString();
        // sql
        String query = "select MAC,hostName from client_device_info where MAC in("
                + sb + ")";
        Map<String, String> mapMacHostname = new HashMap<String, String>();

        // run query
        try (
            Statement statement = connection.createStatement();
        ) {
            try (
                ResultSet rs = statement.executeQuery(query);
            ) {
                while(rs.next()) {
                    // Keys are the MAC strings used as lookup keys in getNameValue.
                    mapMacHostname.put(rs.getString(1), rs.getString(2));
                }
            }
        }

        return mapMacHostname;
    }

    /**
     * overridden method . getColumnSql.
     * @return String
     *             column sql
     */
    @Override
    public String getColumnSQL()
    {
        // Uses distinct so each MAC appears once in the column list.
        return "distinct " + getColumnName();
    }
}
