/*
 * Finds the app's folder on the card chosen by the static sdcardItem, writes photo bytes under it
 * and reports its free space. Every method looks up the root again, so a change to sdcardItem
 * takes effect on the next call.
 */
package com.tallator.config;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Where photos and videos go: the app's folder on the built-in or the removable card.
 */
public class PathConfig {
	private static final String TAG = "PathConfig";

	public enum SdcardSelector {
		BUILT_IN, EXTERNAL
	}

	public static SdcardSelector sdcardItem = SdcardSelector.BUILT_IN;

	private Context context;

	public PathConfig(Context context) {
		this.context = context;
	}

	/**
	 * The app's folder on the chosen card, or null when that card isn't there.
	 */
	public String getRootPath() {
		File[] dirs = context.getExternalFilesDirs(null);
		// getExternalFilesDirs lists the primary storage first and removable cards after it, so
		// EXTERNAL takes index 1.
		int i = sdcardItem == SdcardSelector.EXTERNAL ? 1 : 0;
		if (dirs == null || i >= dirs.length || dirs[i] == null) {
			return null;
		}
		return dirs[i].getAbsolutePath();
	}

	public void savePhoto(String folder, String name, byte[] data) {
		String root = getRootPath();
		if (root == null) {
			return;
		}
		File dir = new File(root, folder);
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			out.write(data);
		} catch (IOException e) {
			Log.e(TAG, "save failed: " + e);
		}
	}

	/**
	 * Free megabytes on the chosen card, 0 without one.
	 */
	public long getSdcardAvilibleSize() {
		String root = getRootPath();
		if (root == null) {
			return 0;
		}
		// Converts bytes to whole megabytes, rounded down: 5,767,168 free bytes give 5.
		return new File(root).getUsableSpace() / (1024 * 1024);
	}
}
