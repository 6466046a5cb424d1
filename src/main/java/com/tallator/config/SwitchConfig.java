/*
 * Reads and writes two booleans in one private SharedPreferences file; every call opens the file
 * by name, so separate instances see each other's writes.
 */
package com.tallator.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the settings screen's switches: the sdcard choice and the left-right turn of the preview.
 * Both are false until written.
 */
public class SwitchConfig {
	private static final String PREFS = "SwitchConfig";
	private static final String SDCARD_CHOOSE = "SdcardChoose";
	private static final String TURN_LEFT_RIGHT = "TurnLeftRight";

	private Context context;

	public SwitchConfig(Context context) {
		this.context = context;
	}

	public boolean readSdcardChoose() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(SDCARD_CHOOSE, false);
	}

	public void writeSdcardChoose(boolean state) {
		write(SDCARD_CHOOSE, state);
	}

	public boolean readTurnLeftRight() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(TURN_LEFT_RIGHT, false);
	}

	public void writeTurnLeftRight(boolean state) {
		write(TURN_LEFT_RIGHT, state);
	}

	private void write(String key, boolean state) {
		SharedPreferences.Editor edit = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		edit.putBoolean(key, state);
		// commit writes synchronously, so a read straight after sees the value, such as
		// MainActivity's readSdcardChoose on the next screen.
		edit.commit();
	}
}
