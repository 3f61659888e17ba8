package com.quarch.utils;

public class DebugUtil {

	/**
	 * Writes the message as one line.
	 */
	public static void debugMsgln(String msg) {
		System.err.println(msg);
	}
}
