/*
 * Serializable working-day record with a day number, start and end strings for three periods, and
 * a capacity kept as text.
 */
package com.ixtalix.cloudbdoctor.model;

import java.io.Serializable;

public class MWorkDay  implements Serializable{
	public int workday;
	public String start_time_am;
	public String end_time_am;
	public String start_time_pm;
	public String end_time_pm;
	public String start_time_night;
	public String end_time_night;
	public String capacity;
}
