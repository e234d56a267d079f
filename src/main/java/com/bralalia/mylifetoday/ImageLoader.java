/*
 * Loads list pictures into image views through one shared loader. A cached bitmap is set at once;
 * otherwise a pool thread downloads it and caches it, and the main thread sets it only if the
 * view's tag still names the same url. Callers must set the tag before calling DisplayImage,
 * because that check is the only guard against recycled rows.
 */
package com.bralalia.mylifetoday;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One per application. Shows list pictures: a cached one at once, otherwise it is downloaded off
 * the UI thread, kept, and set only if the view's tag still holds its url (rows are recycled).
 */
public class ImageLoader {

	private static ImageLoader mInstance = null;
	/**
	 * Synchronized because pool threads write it while the UI thread reads it, and entries are
	 * never removed, so a url that loaded once is served from memory afterwards.
	 */
	private Map<String, Bitmap> mCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * At most three downloads run at once; further ones wait in the pool's queue.
	 */
	private ExecutorService mExecutor = Executors.newFixedThreadPool(3);
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private ImageLoader() {
	}

	/**
	 * Synchronized so that two first calls can't create two loaders.
	 */
	public static synchronized ImageLoader getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ImageLoader();
		}
		return mInstance;
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		Bitmap bitmap = mCache.get(url);
		// Setting the result even when it is null clears a recycled row's old picture while the
		// new one loads.
		imageView.setImageBitmap(bitmap);
		if (bitmap != null || url == null || url.length() == 0) {
			return;
		}
		mExecutor.submit(new Runnable() {
			public void run() {
				final Bitmap downloaded = download(url);
				if (downloaded == null) {
					return;
				}
				mCache.put(url, downloaded);
				mHandler.post(new Runnable() {
					public void run() {
						// By the time the download ends the view may show another row; when the
						// tag names another url, the picture is only cached and not shown.
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(downloaded);
						}
					}
				});
			}
		});
	}

	/**
	 * Returns null on any failure, including a stream that BitmapFactory can't decode, so nothing
	 * is cached and a later call tries again.
	 */
	private Bitmap download(String url) {
		try {
			InputStream input = new URL(url).openStream();
			try {
				return BitmapFactory.decodeStream(input);
			} finally {
				input.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
