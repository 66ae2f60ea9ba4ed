/*
 * Streams a URL into a file on the calling thread, reporting progress through the listener. When
 * asked, it resumes a partial file with an HTTP Range request. It blocks until the body is read
 * and throws IOException on any status other than 200 or 206.
 */
package com.taltarel.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file, reporting the percentage done.
 */
public class DownHelper {

	public interface DownloadListener {
		void downloading(int percent);

		void downloaded();
	}

	/** With append, a partly downloaded file is continued from its current length. */
	public static void download(String url, File destFile, boolean append, DownloadListener listener)
			throws IOException {
		// Resuming asks for the remainder: a 400-byte file sends "bytes=400-".
		long done = append && destFile.exists() ? destFile.length() : 0;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		if (done > 0) {
			conn.setRequestProperty("Range", "bytes=" + done + "-");
		}
		try {
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("HTTP " + code);
			}
			// A 200 means the server ignored the range and sent the whole file, so counting
			// restarts and the file is overwritten.
			if (code == HttpURLConnection.HTTP_OK) {
				done = 0;
			}
			// The content length covers only this response, so the bytes already on disk are
			// added: 400 kept plus 600 sent gives 1000.
			long total = done + conn.getContentLength();
			destFile.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			// Opens in append mode exactly when resuming.
			FileOutputStream out = new FileOutputStream(destFile, done > 0);
			try {
				byte[] buf = new byte[8192];
				int n, last = -1;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					done += n;
					// Reported only when the whole percent changes, about a hundred calls at most.
					// It stays 0 while the total is not positive.
					int percent = total > 0 ? (int) (done * 100 / total) : 0;
					if (percent != last) {
						last = percent;
						listener.downloading(percent);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			listener.downloaded();
		} finally {
			conn.disconnect();
		}
	}
}
