/*
 * A lazily created singleton that loads the native library "jni" when the class initializes, and
 * forwards getEmmcId to the native emmcIdGet.
 */
package com.lanvenor.analytics.utils;

public class Jni {
	@SuppressWarnings("unused")
	private static final String LOGTAG = "DotAnalytics.Jni";
    private native String emmcIdGet();

	private static Jni _instance = null;

	static {
		System.loadLibrary("jni");
	}

	private Jni() {

	}

	public static Jni getInstance() {
		if ( _instance == null ) {
			_instance = new Jni();
		}
		return _instance;
	}
	public String getEmmcId() {
		return emmcIdGet();
	}

}
