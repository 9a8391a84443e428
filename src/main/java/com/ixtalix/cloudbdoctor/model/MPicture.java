package com.ixtalix.cloudbdoctor.model;

import java.io.Serializable;

/**
 * Serializable attachment record; AskService fills a list of these from each consult row's
 * consultAtts array.
 */
public class MPicture implements Serializable{

	public int id ;
	public String name;
	public boolean isRead;
	public String path;
	
	public int type;
	public int length;

	public String typeName;
	public String description;
	
}
