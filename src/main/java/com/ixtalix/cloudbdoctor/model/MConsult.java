/*
 * One consult entry with text, a time, attachments and a type code; the constants define codes 1
 * to 4, and recordId defaults to -1.
 */
package com.ixtalix.cloudbdoctor.model;

import java.util.List;

public class MConsult {
	public String content ;
	public String createTime;
	public List<Object> attsList;
	public int recordId = -1;

	public int type;

	public static final int TYPE_QUESTION = 1;
	public static final int TYPE_ANSWER = 2;
	public static final int TYPE_DOCTOR_OVER = 3;
	public static final int TYPE_SCORE = 4;
	
	
}
