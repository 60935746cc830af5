package com.smart.tools.video;

import android.app.Activity;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.File;
import java.io.FileNotFoundException;

public class SmartVideo {

	private final Activity activity;
	private final File video;
	private final Rect size;
	private VideoView view;

	public SmartVideo(Activity activity, File video) throws FileNotFoundException {
		this(activity, video, null);
	}

	/**
	 * Throws at once when the file is missing; otherwise plays it over the activity.
	 */
	public SmartVideo(Activity activity, File video, Rect size) throws FileNotFoundException {
		if (!video.exists()) {
			throw new FileNotFoundException();
		}
		this.activity = activity;
		this.video = video;
		this.size = size;
		show();
	}

	/**
	 * Plays the file in a view over the activity's content: at size's position and size, else full size.
	 */
	private void show() {
		view = new VideoView(activity);
		view.setVideoPath(video.getPath());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		if (size != null) {
			lp = new FrameLayout.LayoutParams(size.width(), size.height());
			lp.setMargins(size.left, size.top, 0, 0);
		}
		view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				hide();
			}
		});
		activity.addContentView(view, lp);
		view.start();
	}

	/**
	 * Removes the video view again; runs when playback completes.
	 */
	private void hide() {
		((ViewGroup) view.getParent()).removeView(view);
	}
}
