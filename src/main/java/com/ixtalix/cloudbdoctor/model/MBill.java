/*
 * Builds a bill from JSON: month and sum come through JSONUtils.toObject, while the details array
 * is mapped separately into MDetail items.
 */
package com.ixtalix.cloudbdoctor.model;

import com.pelvafen.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MBill {
	public String month;
	public String sum;
	public List<Object> details = new ArrayList<Object>();
	
	public MBill(){
		
	}
	
	public MBill(JSONObject jo) throws Exception{
		// Read first, so a missing details key throws before any field is set.
		JSONArray detail = jo.getJSONArray("details");
		MBill bill = (MBill) JSONUtils. toObject(jo, MBill.class);
		details = JSONUtils.toList( detail , MDetail.class);
		month = bill.month;
		sum = bill.sum;
		
		
		
	}
	
}
