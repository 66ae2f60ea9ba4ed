/*
 * Plain field holder: connected defaults to false, all others to null.
 */
package com.taltarel.data;

public class Wifi {
	
	public String cap;
	public Integer signal;
	public boolean connected;
	public Integer secured;
	public String summary;
	public String title;
}
