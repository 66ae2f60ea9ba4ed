/*
 * Row holder for track_express columns; DBManager maps its public fields to and from each row.
 */
package com.taltarel.data;

public class Corp {
	
	public Integer _id;
	public Integer expid;
	public String charfix;
	public String code;
	public String spellname;
	public String textname;
	public String servtel;
	public Integer version;
}
