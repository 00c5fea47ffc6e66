/*
 * Web API reply that, besides retCode and retMessage, carries a location with lat and lng strings
 * and an accuracy string.
 */
package com.belvanex.service.webapi.json;

import com.google.gson.annotations.SerializedName;
import com.belvanex.service.webapi.BaseJsonResponse;

public class GoogleLResult extends BaseJsonResponse {
			
	
	public class Location{
		
		@SerializedName("lat")
		public String lat;
		
		@SerializedName("lng")
		public String lng;
	}
	
	@SerializedName("location")
	public Location location;	
	
	@SerializedName("accuracy")
	public String accuracy;	
	
}
