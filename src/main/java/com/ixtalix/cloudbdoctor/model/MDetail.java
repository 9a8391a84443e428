package com.ixtalix.cloudbdoctor.model;

/**
 * Plain holder for one detail item, filled by MBill through JSONUtils.toList.
 */
public class MDetail{
	public String fee;
	public String month;
	public String name;
	public String time;
	
}
