/*
 * Returns the library version as a string, built on each call by dropping every '+', '/' and '*'
 * character from the stored constant.
 */
package com.dallelor;

public class JanosLib {
	private static final String VERSION = "1./*++*/0./****/4./*//*/374";

	public static String getVersion() {
		StringBuffer sb = new StringBuffer();

		for (int i=0; i<VERSION.length(); ++i) {
			char c = VERSION.charAt(i);
			if (c != '+' && c != '/' && c != '*') sb.append(c);
		}

		return sb.toString();
	}
}
