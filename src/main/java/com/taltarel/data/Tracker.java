/*
 * Row holder for track_history. The full constructor sets every column except _id, which stays
 * null until DBManager reads a row. The no-argument form leaves every field null, which is what
 * DBManager's lookups return on a miss.
 */
package com.taltarel.data;

public class Tracker {
			
	public Tracker(){
		
	}
	
	public Tracker(String expcode, String expname, String trackno, String tracking, String trackinfo, Integer ischeck, Integer status, String dateline, String remark) {
			this.expcode = expcode;
			this.expname = expname;
			this.trackno = trackno;
			this.tracking = tracking;
			this.trackinfo = trackinfo;
			this.ischeck = ischeck;
			this.status = status;
			this.dateline = dateline;
			this.remark = remark;
	}
	
	public Integer _id;
	public String expcode;
	public String expname;
	public String trackno;
	public String tracking;
	public String trackinfo;
	public Integer ischeck;
	public Integer status;
	public String dateline;
	public String remark;
}
