/*
 * Runs one HTTP GET on its own thread and collects the body of a 200 response in memory. Callers
 * either block on fetch, or call startWithListener and receive onStart, onProgress for each chunk
 * read, and onFinish, all on the fetcher thread. getText and getBytes read the collected body
 * afterwards. cancel only clears a flag that the read loop checks between chunks.
 */
package com.ralnelia.gkbd.loader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpFetcher extends Thread {
	public interface Listener {
		public void onStart(HttpFetcher fetcher);
		public void onProgress(HttpFetcher fetcher, int downByte);
		public void onFinish(HttpFetcher fetcher, int statusCode);
	}

	String url;
	boolean running = false;
	ByteArrayOutputStream buffer;
	Listener listener;

	public HttpFetcher(String url) {
		this.url = url;
	}

	
	
	/**
	 * Blocks the caller until the thread ends; returns null if there is no body or the wait is
	 * interrupted.
	 */
	public static String fetch(String url) {
		try {
			HttpFetcher fetcher = new HttpFetcher(url);
			fetcher.start();
			fetcher.join();
			return fetcher.getText();
		}
		catch (Exception e) {
		}
		return null;
	}

	public void startWithListener(Listener listener) {
		this.listener = listener;
		// A Thread can be started only once, so each fetcher serves a single request.
		start();
	}
	
	public void cancel() {
		running = false;
	}

	public byte[] getBytes() {
		try {
			return buffer.toByteArray();
		}
		catch (Exception e) {
		}
		return null;
	}

	public String getText() {
		try {
			byte[] body = getBytes();
			return new String(body, "UTF-8");
		}
		catch (Exception e) {
		}
		return null;
	}

	public void run() {
		running = true;

		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = null;
		try {
			httpGet = new HttpGet(url);
		}
		catch (Exception e) {
		}
		if (httpGet != null) {
			int statusCode = 0;
			InputStream is = null;
			try {
				HttpResponse response = httpClient.execute(httpGet);
				statusCode = response.getStatusLine().getStatusCode();
				// Only a 200 response gets a body. Any other status, or a failure in execute, ends
				// the request with onFinish and no body; statusCode stays 0 if execute itself
				// throws.
				if (statusCode == 200)
					is = response.getEntity().getContent();
				else
					running = false;

			}
			catch (Exception e) {
				httpGet.abort();
				running = false;
			}

			if (is == null)
				running = false;
			else if (listener != null)
				listener.onStart(this);

			// Also true when cancel was called before the response arrived.
			if (!running) {
				if (listener != null)
					listener.onFinish(this, statusCode);
				return;
			}

			int numRead;
			byte[] buf = new byte[1024];
			buffer = new ByteArrayOutputStream();
			try {
				while (running) {
					// Reads 1 KB at a time so a cancel takes effect between chunks; onProgress
					// gets the size of each chunk, not a running total.
					numRead = is.read(buf, 0, 1024);
					if (numRead < 0)
						break;

					buffer.write(buf, 0, numRead);
					if (listener != null)
						listener.onProgress(this, numRead);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// A cancelled download drops its partial body, so getText and getBytes then return
			// null even though onFinish still reports the 200 status.
			if (!running) {
				try {
					buffer.close();
				}
				catch (Exception e) {
				}
				buffer = null;
			}

			if (listener != null)
				listener.onFinish(this, statusCode);
		}
		else if (listener != null)
			listener.onFinish(this, 0);
		
		running = false;
	}
}
