package com.smart.tools.video;

import android.app.Activity;
import android.graphics.Rect;

import java.io.File;
import java.io.FileNotFoundException;

public class SmartVideo {

	public SmartVideo(Activity activity, File video) throws FileNotFoundException {
		this(activity, video, null);
	}

	/**
	 * Throws at once when the file is missing. activity and size are not stored.
	 */
	public SmartVideo(Activity activity, File video, Rect size) throws FileNotFoundException {
		if (!video.exists()) {
			throw new FileNotFoundException();
		}
		show();
	}

	private void show() {

	}

	private void hide() {

	}
}
