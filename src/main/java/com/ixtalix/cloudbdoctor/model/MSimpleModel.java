package com.ixtalix.cloudbdoctor.model;

/**
 * Non-serializable id and name pair with an empty and a two-argument constructor.
 */
public class MSimpleModel {

	public String name;
	public int id;
	public MSimpleModel(){
		
	}
	
	public MSimpleModel(int id,String name){
		this.id = id;
		this.name = name;
	}
}
