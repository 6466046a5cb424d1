/*
 * Two static flags that any class can read or write; nothing here resets them.
 */
package com.tallator.config;

/**
 * Flags shared between CmdSocket and the screens: set when the camera answers the resolution
 * query with a list.
 */
public class HandlerParams {
	public static boolean isGaoPaiYi = false;
	public static boolean isOtherGaoPaiYi = false;
}
