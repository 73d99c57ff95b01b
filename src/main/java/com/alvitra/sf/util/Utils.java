/*
 * Static helper that tells whether a SOQL query is a count query.
 */
package com.alvitra.sf.util;

public class Utils {
	
	public static boolean isCountRequest(String soqlQuery) {
		
		// Case and outer whitespace are ignored, so "  SELECT COUNT() FROM Account" matches, but
		// "select  count" with two spaces does not; null input throws NullPointerException.
		if (soqlQuery.toLowerCase().trim().startsWith("select count")) {
			return true;
		}
		return false;
	}
	
	
	
}
