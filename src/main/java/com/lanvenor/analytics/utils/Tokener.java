/*
 * Separator and placeholder strings shared across the analytics code, plus helpers that strip tabs
 * or turn newlines into semicolons.
 */
package com.lanvenor.analytics.utils;

public class Tokener {

	private Tokener() {
	}
	
	public static String TAB() {
		return "\t";
	}

	public static String SPACE() {
		return " ";
	}

	public static String COMMA() {
		return ",";
	}

	public static String OR() {
		return "|||";
	}

	public static String NULL() {
		return "NULL";
	}

	public static String CORNOR() {
		return ">";
	}
	
	public static String MINUS() {
		return "-";
	}
	
	public static String LF() {
		return "\n";
	}

	public static String trimTAB(String str) {
		// replaceAll treats its first argument as a regex; a tab has no special meaning there, so
		// it matches literally.
		return str.replaceAll(TAB(), "");
	}

	public static String trimLF(String str) {
		// For example, "a\nb" becomes "a;b", which keeps a value on one line.
		return str.replaceAll(LF(), ";");
	}
}
