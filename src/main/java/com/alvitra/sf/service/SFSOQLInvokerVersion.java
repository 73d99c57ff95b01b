/*
 * Holds the SOQL invoker's fixed version numbers and derives a numeric serial id and release
 * strings from them; the invoker's version getters read from here.
 */
package com.alvitra.sf.service;

public class SFSOQLInvokerVersion {
	private static String serviceName = "SFSOQLInvoker"; //Service Name
	private static int majorVersion=1; //Major Version
	private static int minorVersion=0; //Minor Version
	private static int build=4; //Build Version
	/**
	 * Packs the parts into one number, so release 1.0 b4 gives 1*100000 + 0*1000 + 4 = 100004.
	 */
	private static int serialId=(majorVersion * 100000 + minorVersion * 1000 + build); //Service ID

	public static long getSerialId() {
		return 0L + serialId;
	}

	public static int getMajorVersion() {
		return majorVersion;
	}

	public static int getMinorVersion() {
		return minorVersion;
	}

	public static int getBuild() {
		return build;
	}

	public static String getVersionString() {
		return serviceName + ": Release " + majorVersion + "." + minorVersion + " b" + build;
	}

	public static String getVendorString() {
		return
				serviceName + ": " +
				"Release " + majorVersion + "." + minorVersion + " b" + build +
				" " + "Copyright (c) 2015-2025 Example Vendor Inc.";
	}
}
