package com.ixtalix.cloudbdoctor.model;

import java.io.Serializable;

/**
 * Serializable pair of an integer id and a name.
 */
public class MSimple implements Serializable{
	public int id;
	public String name;
}
