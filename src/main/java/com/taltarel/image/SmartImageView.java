/*
 * An ImageView that downloads a bitmap from a URL on a shared pool of three threads and sets it on
 * the main thread. setImageUrl shows the optional loading image at once. The decoded result is
 * posted back through a main-looper handler. A sequence number taken on each call means only the
 * latest call's result is applied, so a slow earlier download cannot overwrite a later one.
 */
package com.taltarel.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 从网络加载图片的 ImageView：先显示加载图，后台下载，失败时显示备用图。
 */
public class SmartImageView extends ImageView {
	/**
	 * Daemon threads, so idle pool threads do not keep the process alive; at most three downloads
	 * run at once across all views.
	 */
	private static final ExecutorService POOL = Executors.newFixedThreadPool(3,
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "SmartImageView");
					t.setDaemon(true);
					return t;
				}
			});

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	//每次 setImageUrl 加一，旧请求的结果不再显示
	private int mSeq;

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(final String url, final Integer fallbackResource,
			Integer loadingResource) {
		// For example, calls for A then B take seq 1 and 2. When A finishes later, 1 != 2 and its
		// bitmap is dropped.
		final int seq = ++mSeq;
		if (loadingResource != null)
			setImageResource(loadingResource);
		POOL.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (seq != mSeq)
							return;
						// A null bitmap, from any network or decode failure, shows the fallback if
						// one is given. With no fallback, the loading image stays.
						if (bitmap != null)
							setImageBitmap(bitmap);
						else if (fallbackResource != null)
							setImageResource(fallbackResource);
					}
				});
			}
		});
	}

	//下载并解码，任何失败都返回 null
	private static Bitmap load(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// A non-200 response counts as a failure without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			try {
				// decodeStream itself returns null for data it cannot decode, which the caller
				// treats like any other failure.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
