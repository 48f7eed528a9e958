package com.ah.nms.worker.report.breakdown;

/**
 * Delegates grouping, count grouping, join and key to the wrapped topology; tables and columns
 * stay those of Topology.
 */
public class FloorTopologyBreakdown extends Topology {
    
    Topology topology ;
    
    public FloorTopologyBreakdown(Topology _topology){
        this.topology = _topology ;
    }
    
    @Override
    public String groupBy() {
        return topology.groupBy();
        
    }

    @Override
    public String countGroupBy() {
        return topology.countGroupBy();
    }

    @Override
    public String join() {
        return topology.join();
    }

    @Override
    public String breakDownKey() {
    	return topology.breakDownKey();
    }

}
