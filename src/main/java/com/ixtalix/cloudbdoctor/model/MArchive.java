/*
 * Holds one patient archive entry and builds it from server JSON. The single-object fromJson
 * copies each known key only when it is present and non-null. The array overload runs it over
 * every element, so callers get a list even when some entries fail. Nothing here ever sets idRow.
 */
package com.ixtalix.cloudbdoctor.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MArchive implements Serializable {
	 
 
	public Integer idRow;
	 
	public  Integer idPatient;
	 
	public String hospitalName;
 
	public String dateFinalExamed;
 
	public String thumbnailPath;
	
	public String examUserId;
	
	public String sex;
	
	public String age;
	
	public MArchive() {
		 
	}

	public MArchive(Integer idPatient, String hospitalName,
			String dateFinalExamed ,String thumbnailPath) {
		this.idPatient = idPatient;
		this.hospitalName = hospitalName;
		this.dateFinalExamed = dateFinalExamed;
		this.thumbnailPath = thumbnailPath;
	}

	/**
	 * Fields whose keys are missing or null stay null. If a read throws, for example when
	 * idPatient holds text, the error is printed and the partly filled model is still returned,
	 * with the earlier fields set and the later ones left null.
	 */
	public static MArchive fromJson(JSONObject json) {
		MArchive model = new MArchive();
		try {
			if (!json.isNull("idPatient")) {
				model.idPatient = json.getInt("idPatient");
			}
			if (!json.isNull("hospitalName")) {
				model.hospitalName = json.getString("hospitalName");
			}
			if (!json.isNull("dateFinalExamed")) {
				model.dateFinalExamed = json.getString("dateFinalExamed");
			}
			if (!json.isNull("thumbnailPath")) {
				model.thumbnailPath = json.getString("thumbnailPath");
			}
			if(!json.isNull("examUserId")){
				model.examUserId = json.getString("examUserId");
			}
			if(!json.isNull("sex")){
				model.sex = json.getString("sex");
			}
			if(!json.isNull("age")){
				model.age = json.getString("age");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}
	
	public static List<MArchive> fromJson(JSONArray jarr){
		List<MArchive> mlst = new ArrayList<MArchive>();
		for(int i =0; i<jarr.length(); i++){
			try {
				JSONObject json = jarr.getJSONObject(i);
				mlst.add(MArchive.fromJson(json));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return mlst;
	}
 
}
