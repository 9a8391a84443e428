/*
 * Holds one consultation question, converts server JSON into it singly or as a list, and can copy
 * it field by field. Parsing follows the same skip-null pattern as the other models: when a key is
 * absent, int fields stay at 0, Boolean fields stay null and answerCount keeps its default.
 */
package com.ixtalix.cloudbdoctor.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MAsk {

	public String content;
	public int id;
	public String title;
	public Boolean ispaid;
	public int score;
	public int status;
	public String latestTime;
	public int opera;
	public String createTime;
	public Boolean isRead;
	
	/**
	 * Defaults to "0", so a question without this key still carries a count string rather than
	 * null.
	 */
	public String answerCount = "0";

	public MAsk() {

	}

	public MAsk(Integer id,String content, String title, Boolean ispaid, Integer score,
			Integer status,String latestTime,String createTime) {
		this.id = id;
		this.content = content;
		this.title = title;
		this.ispaid = ispaid;
		this.score = score;
		this.status = status;
		this.latestTime = latestTime;
		this.createTime = createTime;
	}

	public static MAsk fromJson(JSONObject json) {
		MAsk model = new MAsk();
		try {
			if (!json.isNull("id")) {
				model.id = json.getInt("id");
			}
			if (!json.isNull("title")) {
				model.title = json.getString("title");
			}
			if (!json.isNull("content")) {
				model.content = json.getString("content");
			}
			if (!json.isNull("ispaid")) {
				model.ispaid = json.getBoolean("ispaid");
			}
			if (!json.isNull("score")) {
				model.score = json.getInt("score");
			}
			// The server's type key is stored in status; no key named status is read.
			if (!json.isNull("type")) {
				model.status = json.getInt("type");
			}
			if (!json.isNull("latestTime")) {
				model.latestTime = json.getString("latestTime");
			}
			if (!json.isNull("createTime")) {
				model.createTime = json.getString("createTime");
			}
			if(!json.isNull("opera")){
				model.opera = json.getInt("opera");
			}
			if(!json.isNull("isRead")){
				model.isRead = json.getBoolean("isRead");
			}
			if(!json.isNull("answerCount")){
				model.answerCount = json.getString("answerCount");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}

	/**
	 * Elements that are not JSON objects are printed and skipped, so the list can be shorter than
	 * the array.
	 */
	public static List<MAsk> fromJson(JSONArray jarr) {
		List<MAsk> mlst = new ArrayList<MAsk>();
		for (int i = 0; i < jarr.length(); i++) {
			try {
				JSONObject json = jarr.getJSONObject(i);
				mlst.add(MAsk.fromJson(json));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return mlst;
	}
	
	/**
	 * Copies every declared field into a new instance; the string fields refer to the same objects
	 * as the source.
	 */
	public static MAsk copyMask(MAsk ask){
		MAsk mAsk = new MAsk();
		mAsk.content = ask.content;
		mAsk.id = ask.id;
		mAsk.ispaid = ask.ispaid;
		mAsk.latestTime = ask.latestTime;
		mAsk.createTime = ask.createTime;
		mAsk.score = ask.score;
		mAsk.status = ask.status;
		mAsk.title = ask.title;
		mAsk.opera = ask.opera;
		mAsk.isRead = ask.isRead;
		mAsk.answerCount = ask.answerCount;
		return mAsk;
	}
}
