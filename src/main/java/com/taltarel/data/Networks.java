/*
 * Plain data holder with four public string fields and no behavior.
 */
package com.taltarel.data;

public class Networks {
	
	public String bddis;
	public String summary;
	public String title;
	public String uid;
}
