/*
 * Row holder for track_city columns; DBManager fills and reads its public fields.
 */
package com.taltarel.data;

public class City {
	
	public Integer _id;
	public Integer cid;
	public String name;
	public Integer upid;
	public Integer level;
}
