/*
 * Holds a user's profile, contact and working-hours fields, all filled by the JSON constructor.
 * Several fields take their values from keys with different names. A few fields start as empty
 * strings, so they are not null when their key is absent.
 */
package com.ixtalix.cloudbdoctor.model;

import org.json.JSONObject;

public class MUser {
	

	public String userId;
	public String userName;
	public String securityCode;
	public String realName;
	public String mobile;
	public String idPatientArchive ;
	public String idCard ;
	public String address ;
	public String addressCode ;
	/**
	 * Starts as an empty string, unlike most fields, so it stays non-null when departName is
	 * missing; profSubspecialty below does the same.
	 */
	public String departName = "";
	public String jobNumber ;
	public String position;
	public String startTime;
	public String endTime;
	public String startTime2;
	public String endTime2;
	public Integer capacity;
	public String workDay;
	public String label;
	public String profSubspecialty = "";

	public Integer isAccept;
	
	public Integer receiveMessageFlag;
	public String schedule;
	public int isFree;
	
	/**
	 * Each key is copied only when it is present and non-null, so an absent key leaves its field
	 * null, at its initial empty string, or at 0 for isFree. Unlike the models' fromJson methods,
	 * nothing is caught here: a value of the wrong type, such as text in capacity, makes the
	 * constructor throw.
	 */
	public MUser(JSONObject jo) throws Exception{

		if (!jo.isNull("userId")){
			userId = jo.getString("userId");
		}
		// The keys verificationCode, username, realname, postalAddress and postCode feed
		// securityCode, userName, realName, address and addressCode.
		if(!jo.isNull("verificationCode"))
			this.securityCode = jo.getString("verificationCode");
		if(!jo.isNull("mobile"))
			this.mobile =jo.getString("mobile");
		if(!jo.isNull("username"))
			this.userName = jo.getString("username");
		if(!jo.isNull("realname"))
			this.realName = jo.getString("realname");
		if(!jo.isNull("idPatientArchive"))
			this.idPatientArchive = jo.getString("idPatientArchive");
		if(!jo.isNull("idCard"))
			this.idCard = jo.getString("idCard");
		if(!jo.isNull("postalAddress"))
			this.address = jo.getString("postalAddress");
		if(!jo.isNull("postCode"))
			this.addressCode = jo.getString("postCode");
		if(!jo.isNull("departName"))
			this.departName = jo.getString("departName");
		if(!jo.isNull("jobNumber"))
			this.jobNumber = jo.getString("jobNumber");
		if(!jo.isNull("position"))
			this.position = jo.getString("position");
		if(!jo.isNull("startTime"))
			this.startTime = jo.getString("startTime");
		if(!jo.isNull("endTime"))
			this.endTime = jo.getString("endTime");
		if(!jo.isNull("startTime2"))
			this.startTime2 = jo.getString("startTime2");
		if(!jo.isNull("endTime2"))
			this.endTime2 = jo.getString("endTime2");
		if(!jo.isNull("capacity"))
			this.capacity = jo.getInt("capacity");
		if(!jo.isNull("workDay"))
			this.workDay = jo.getString("workDay");
		if(!jo.isNull("label"))
			this.label = jo.getString("label");
		if(!jo.isNull("profSubspecialty"))
			this.profSubspecialty = jo.getString("profSubspecialty");
		if(!jo.isNull("isAccept"))
			this.isAccept = jo.getInt("isAccept");
		if(!jo.isNull("receiveMessageFlag"))
			this.receiveMessageFlag = jo.getInt("receiveMessageFlag");
		if(!jo.isNull("schedule"))
			this.schedule = jo.getString("schedule");
		if(!jo.isNull("isFree"))
			this.isFree = jo.getInt("isFree");

		

		
	}
	
}
