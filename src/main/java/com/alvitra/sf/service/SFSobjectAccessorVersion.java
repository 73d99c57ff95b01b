/*
 * Holds fixed release numbers for this service and formats them as a numeric serial id and as
 * version strings.
 */
package com.alvitra.sf.service;

public class SFSobjectAccessorVersion
{
	private static String	serviceName		= "SFSobjectAccessor";
	private static int		majorVersion 	= 1;
	private static int		minorVersion 	= 0;
	private static int		build 			= 2;

	/**
	 * Release 1.0 build 2 gives 1*100000 + 0*1000 + 2 = 100002; ids stay distinct only while
	 * minorVersion is below 100 and build is below 1000.
	 */
	private static int		serialId 	= (majorVersion * 100000) + (minorVersion * 1000) + build;

	public static long getSerialId()
	{
		return 0L + serialId;
	}
	
	public static int getMajorVersion()
	{
		return majorVersion;	
	}

	public static int getMinorVersion()
	{
		return minorVersion;	
	}

	public static int getBuild()
	{
		return build;
	}

	public static String getVersionString()
	{
		return serviceName + ": Release " + majorVersion + "." + minorVersion + " b" + build;	
	}

	public static String getVendorString()
	{
		return serviceName + ": Release " + majorVersion + "." + minorVersion + " b" + build + " " + "Copyright (c) 2015-2025 Northwind Software";
	}
}
