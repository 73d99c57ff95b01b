/*
 * Holds the manager service's fixed release numbers and formats them into version strings for
 * SFActiveSyncManager.
 */
package com.alvitra.sf.service;

public class SFActiveSyncManagerVersion {

	private static String  serviceName  = "SFActiveSyncManager";
	private static int     majorVersion =  1;
	private static int     minorVersion =  0;
	private static int     build        =  2;	
	/**
	 * Packs the release numbers into one integer: 1*100000 + 0*1000 + 2 = 100002.
	 */
	private static int     serialId     = (majorVersion * 100000) + (minorVersion * 1000) + build;	
	
	static public long getSerialId()
	{
		// Adding 0L widens the int serial to long.
		return 0L+serialId;	
	}
	
	static public int getMajorVersion()
	{
		return majorVersion;
	}
	
	static public int getMinorVersion()
	{
		return minorVersion;
	}
	
	static public int getBuild()
	{
		return build;
	}
	
	static public String getVersionString()
	{
		return (serviceName+ ": Release " + majorVersion + "." + minorVersion + " b"  + build);
	}
	
	static public String getVendorString()
	{
		return (serviceName+ ": Release " + majorVersion + "." + minorVersion + " b"  + build + " " + 
			"Copyright (c) " + 2015  + "-" + 2025 + " Acme Software");
	}
}
