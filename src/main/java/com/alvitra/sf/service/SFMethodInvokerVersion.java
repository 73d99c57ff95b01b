/*
 * Holds fixed version numbers for the service and formats them; the version getters of
 * SFMethodInvoker read them.
 */
package com.alvitra.sf.service;

public class SFMethodInvokerVersion
{
    private static String serviceName = "SFMethodInvoker";
    private static int majorVersion = 1;
    private static int minorVersion = 0;
    private static int build = 10;
    /**
     * Packs the parts as 1*100000 + 0*1000 + 10 = 100010; minor must stay below 100 and build
     * below 1000 for the parts to remain separable.
     */
    private static int serialId = majorVersion * 100000 + minorVersion * 1000 + build;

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
        // Gives, for example, SFMethodInvoker: Release 1.0 b10.
        return serviceName + ": Release " + majorVersion + "." + minorVersion + " b" + build;
    }

    public static String getVendorString()
    {
        return serviceName + ": Release " + majorVersion + "." + minorVersion + " b" + build + " " + "Copyright (c) 2015-2025 Acme Systems";
    }
}
