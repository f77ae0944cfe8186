/*
 * Fetches images off the main thread for a list adapter and keeps decoded bitmaps in memory by
 * cache key. load starts a BitmapDownloadTask for each new key, or pushes the request onto a stack
 * once 150 downloads are running. Each finished task caches the bitmap, writes it to NewsDatabase
 * when a row id is given, refreshes the adapter and starts one deferred request. Callers get null
 * from load and read the image later through getCachedBitmap once the adapter redraws. setAdapter
 * must come before any download finishes, because completion calls the adapter.
 */
package com.melrenex.whatsnews;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.widget.BaseAdapter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Stack;

public class ImageLoader {

	public static AndroidHttpClient httpClient = null;
	private static int cacheLimit = 1020;
	private NewsDatabase pendingCache = null;
	private int activeDownloads = 0;
	private Hashtable<String, Bitmap> bitmapCache = new Hashtable<String, Bitmap>();
	private BaseAdapter adapter;
	/**
	 * Keys already requested. Entries leave only through clear, so each key is fetched once until
	 * the next clear, even if its download failed.
	 */
	private Hashtable<String, String> pendingUrls = new Hashtable<String, String>();

	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
		clear();
	}

	public void clear() {
		pendingUrls.clear();
		activeDownloads = 0;
		queue.clear();
	}

	public Bitmap getCachedBitmap(String cacheKey) {
		return bitmapCache.get(cacheKey);
	}
	
	class PendingRequest {
		String rowId;
		String cacheKey;
		String imageUrl;
		
		public PendingRequest(String rowId, String cacheKey, String imageUrl) {
			this.rowId = rowId;
			this.cacheKey = cacheKey;
			this.imageUrl = imageUrl;
		}
	}
	
	/**
	 * Last in, first out: the most recently deferred request starts first.
	 */
	Stack<PendingRequest> queue = new Stack<PendingRequest>();
	
	public Bitmap load(String rowId, String cacheKey, String imageUrl) {
		if (!pendingUrls.containsKey(cacheKey)) {
			pendingUrls.put(cacheKey, "");
			// too many downloads running, defer this one
			if (activeDownloads >= 150) {
				queue.push(new PendingRequest(rowId, cacheKey, imageUrl));
			}
			else {
				activeDownloads++;
				BitmapDownloadTask task = new BitmapDownloadTask();
				task.execute(rowId, cacheKey, imageUrl);
			}
		}
		// Always null; the bitmap arrives later through the cache.
		return null;
	}
	
	public void processQueue() {
		if (queue.isEmpty()) {
			return;
		}
		// Called once per finished download, so each completion starts at most one deferred
		// request.
		PendingRequest pending = queue.pop();
		activeDownloads++;
		BitmapDownloadTask task = new BitmapDownloadTask();
		task.execute(pending.rowId, pending.cacheKey, pending.imageUrl);
	}

	private class BitmapDownloadTask extends AsyncTask {
		String imageUrl;
		String cacheKey;
		String rowId;

		@Override
		protected Bitmap doInBackground(Object... values) {
			return downloadInBackground(values);
		}

		@Override
		protected void onPostExecute(Object result) {
			onBitmapLoaded((Bitmap) result);
		}

		protected Bitmap downloadInBackground(Object... values) {
			rowId = (String) values[0];
			cacheKey = (String) values[1];
			imageUrl = (String) values[2];

			return downloadBitmap(imageUrl);
		}

		protected void onBitmapLoaded(Bitmap bitmap) {
			// Runs on the main thread. The counter drops even when the bitmap is null, so a failed
			// download frees its slot.
			ImageLoader.this.activeDownloads--;
			if (bitmap != null) {
				bitmapCache.put(cacheKey, bitmap);
				if (rowId != null) {
					// Stored as PNG bytes from toBytes, which decodeBytes can turn back into a
					// bitmap.
					new NewsDatabase().updateNationalNewsImage(rowId, cacheKey, ImageLoader.toBytes(bitmap));
				}
			}
			adapter.notifyDataSetChanged();
			processQueue();
		}
	}

	public static Bitmap downloadBitmap(String url) {
		Bitmap bitmap = null;
		InputStream inputStream = null;
		try {
			URLConnection conn = new URL(url).openConnection();
			conn.connect();

			inputStream = conn.getInputStream();
			BufferedInputStream inputBufferedStream = new BufferedInputStream(inputStream);
			FullSkipInputStream inputStreamWrapper = new FullSkipInputStream(inputStream);

			// decodeStream reads through the wrapper, so any skip it asks for is completed rather
			// than cut short.
			bitmap = BitmapFactory.decodeStream(inputStreamWrapper);

			inputBufferedStream.close();
			inputStream.close();
		} catch (Exception e) {
			// Any failure, from a bad URL to undecodable data, leaves bitmap null.
			e.printStackTrace();
		}finally {
			if (httpClient != null) {
				httpClient.close();
			}
			// also when reading failed
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
			}
		}
		return bitmap;
	}

	/*
	 * An InputStream that skips the exact number of bytes provided, unless it reaches EOF.
	 */
	static class FullSkipInputStream extends FilterInputStream {
	    public FullSkipInputStream(InputStream inputStream) {
	        super(inputStream);
	    }
	    
	    @Override
	    public long skip(long n) throws IOException {
	        long totalBytesSkipped = 0L;
	        while (totalBytesSkipped < n) {
	            // When the underlying skip makes no progress, one byte is read to tell a stalled
	            // stream from end of stream. Example: skip(100) over a source that skips 40, then
	            // 0, then 59 returns 100, with one byte read in between.
	            long bytesSkipped = in.skip(n - totalBytesSkipped);
	            if (bytesSkipped == 0L)  {
	                  int currentByte = read();
	                  if (currentByte < 0) {
	                      break; // we reached EOF
	                  }
	                  else {
	                      bytesSkipped = 1; // we read one byte
	                  }
	           }
	            totalBytesSkipped += bytesSkipped;
	        }
	        return totalBytesSkipped;
	    }
	}
	
	public static byte[] toBytes(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, stream);
		return stream.toByteArray();
	}

	public Bitmap decodeBytes(byte[] bytes) { 
		// A null array gives null instead of a decode error.
		return bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null; 
	}
}
