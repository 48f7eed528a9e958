/*
 * Mutable holder of one Response; its field is package-private, so same-package code can also set
 * it directly.
 */
package com.ah.nms.worker.report;

import com.ah.common.async.Response;

public class SeriesContent{
	Response mainResponse;
	
	public Response getMainResponse(){
		return mainResponse;
	}
	
	public void setMainResponse(Response resp){
		this.mainResponse = resp;
	}
}
