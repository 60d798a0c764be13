/*
 * Holds the two group labels used for random A/B ad-network assignment.
 */
package com.ixmedex.doodlejumpandroid;

public class AdConstants
{
	public static final String AdNetworkGroupA = "A";
	public static final String AdNetworkGroupB = "B";
}
