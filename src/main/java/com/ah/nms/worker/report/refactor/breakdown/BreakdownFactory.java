/*
 * Picks the BreakDown object for a breakdown code. Named codes map to shared instances or to null.
 * Any other code is a topology index, offset by the depth of the requested topology as found in
 * network_device_history, and wrapped for floor maps when map_node shows no child without an apid.
 * Each database lookup opens its own read connection for the request's domain.
 */
package com.ah.nms.worker.report.refactor.breakdown;

import com.ah.common.config.datasource.Connections;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.BreakDown;
import com.ah.nms.worker.report.breakdown.ApplicationBreakDown;
import com.ah.nms.worker.report.breakdown.FloorTopologyBreakdown;
import com.ah.nms.worker.report.breakdown.NetworkDeviceModel;
import com.ah.nms.worker.report.breakdown.NetworkDeviceType;
import com.ah.nms.worker.report.breakdown.NetworkPolicy;
import com.ah.nms.worker.report.breakdown.Tag;
import com.ah.nms.worker.report.breakdown.Topology;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class BreakdownFactory implements IBreakdownConstants {

    public static BreakDown getBreakdown(Request request, byte breakdown) {
        switch (breakdown) {
            case APPLICATION_BREAKDOWN:
                return ApplicationBreakDown.INSTANCE;
            case NETWORKPOLICY_BREAKDOWN:
                return NetworkPolicy.INSTANCE;
            case DEVICETYPE_BREAKDOWN:
                return NetworkDeviceType.INSTANCE;
            case DEVICEMODEL_BREAKDOWN:
                return NetworkDeviceModel.INSTANCE;
            case TAG1_BREAKDOWN:
                return Tag.TAG1;
            case TAG2_BREAKDOWN:
                return Tag.TAG2;
            case TAG3_BREAKDOWN:
                return Tag.TAG3;

            // These codes have no BreakDown here; callers get null.
            case OS_BREAKDOWN:
            case SPECIAL_BREAKDOWN:
            case DEVICE_BREAKDOWN:
            case PORT_BREAKDOWN:
            case USERPROFILE_BREAKDOWN:
            case SSID_BREAKDOWN:
                return null;

            default:
                // Other codes are topology offsets; if the level lookup throws, the code itself is
                // used, as if the level were 0.
                int breakDownIndex = breakdown;
                try {
                    // Example: code 2 with a topology at the third position of its TopologyGroup
                    // gives level 3 and index 5.
                    breakDownIndex = breakdown + getTopologyLevel(request);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Takes the first element for the range ending at the index; the floor wrap below
                // casts it to Topology.
                BreakDown topology = Topology.breakDowns(breakDownIndex - 1, breakDownIndex).get(0);
                if (isFloorTopology(request)) {
                    return new FloorTopologyBreakdown((Topology) topology);
                }

                return topology;
        }
    }

    /**
     * get the level of topology
     *
     * @param request
     * @return topology level
     * @throws Exception
     */
    private static int getTopologyLevel(Request request) throws Exception {
        // No topology, or id 0, counts as the first level.
        if (request.getTopology() == null
                || request.getTopology() == 0L) {
            return 1;
        }
        // Looks for one current row, with no end timestamp, in the domain whose TopologyGroup
        // array contains the topology id.
        String strSQL = "select TopologyGroup from network_device_history where ? = any( TopologyGroup) and owner = ? and (endTimeStamp is null ) limit 1";
        try (
            Connection connection = Connections.connectByHost("DataSource|report|read",
                    new Object[] { request.getDomain() });
            PreparedStatement statement = connection.prepareStatement(strSQL);
        ) {
            statement.setLong(1, request.getTopology());
            statement.setLong(2, request.getDomain());
            try (
                ResultSet rs = statement.executeQuery();
            ) {
                if(rs.next()){
                    Long[] array = (Long[])rs.getArray(1).getArray();
                    for(int i=0; i<array.length; i++){
                        // Returns the 1-based position of the id, e.g. array {10, 25, 40} and
                        // topology 25 give 2.
                        if(request.getTopology().equals(array[i])){
                            return i+1;
                        }
                    }
                }
            }

            // No row, or the id not found in the array, also gives level 1.
            return 1;
        }
    }

    /**
     * if topology is floor topology then to help breakdown
     *
     * @param request
     * @return is map
     */
    private static boolean isFloorTopology(Request request) {
        // Without a topology the floor wrapper is used.
        if (request.getTopology() == null
                || request.getTopology() == 0L) {
            return true;
        }

        // Counts map nodes under the topology in this domain that have no apid.
        String sSQL = "select count(1) from map_node where parent_map_id = ? and owner = ? and apid is null";
        try (
            Connection connection = Connections.connectByHost("DataSource|report|read",
                    new Object[] { request.getDomain() });
            PreparedStatement statement = connection.prepareStatement(sSQL);
        ) {
            statement.setLong(1, request.getTopology());
            statement.setLong(2, request.getDomain());
            try (
                ResultSet rs = statement.executeQuery();
            ) {
                if(rs.next()){
                    int rows = rs.getInt(1);
                    // Floor only when that count is zero.
                    return 0 == rows;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty result or a caught error also returns true.
        return true;
    }
}
