/*
 * Downloads the items of a download set to local files on a bounded thread pool, skipping files
 * already on disk at the expected size, and reports each outcome to the set through fetchDone with
 * 0 for success and -1 for failure. A single instance comes from getInstance, and one HTTP client
 * is shared by every task through a static field that is built lazily on the first real download.
 * fetch(DownloadSet) queues one task per item and returns at once. baseDir and getAssetBasePath
 * give the external cache folder the files are meant to live under.
 */
package com.pelmevex.android.storagemanager;

import android.content.Context;

import com.pelmevex.android.network.StorageManager;
import com.pelmevex.android.utils.Loggy;
import com.pelmevex.android.utils.Utils;
import com.pelmevex.android.workflow.DownloadItem;
import com.pelmevex.android.workflow.DownloadSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class StorageManagerImpl implements StorageManager {

	/**
	 * With a core size of 0, ThreadPoolExecutor queues each task and starts a single worker; more
	 * workers, up to 8, are added only once 200 tasks are waiting, and past that execute throws
	 * RejectedExecutionException.
	 */
	private static final int EXECUTOR_CORE_POOL_SIZE = 0;
	private static final int EXECUTOR_MAX_POOL_SIZE = 8;
	private static final int KEEP_ALIVE_TIME = 1000;
	private static final TimeUnit TIME_UNIT = TimeUnit.MILLISECONDS;
	private static final int EXECUTOR_QUEUE_SIZE = 200;
	private static final int READ_BUFFER_SIZE = 16*1024;

	private final Context context;
	private final ThreadPoolExecutor executor;
	/**
	 * Static, so it outlives stop(): an instance created after stop reuses the same client and its
	 * cookie store.
	 */
	private static DefaultHttpClient httpClient;
	private static StorageManagerImpl instance;

	/**
	 * Only the first caller's context is kept; the context passed on later calls is ignored until
	 * stop clears the instance.
	 */
	public synchronized static StorageManagerImpl getInstance(Context context) {
		if (instance == null) {
			instance = new StorageManagerImpl(context);
		}
		return instance;
	}

	private StorageManagerImpl(Context context) {
		this.context = context;
		this.executor = new ThreadPoolExecutor(EXECUTOR_CORE_POOL_SIZE, EXECUTOR_MAX_POOL_SIZE, KEEP_ALIVE_TIME,
				TIME_UNIT, new ArrayBlockingQueue<Runnable>(EXECUTOR_QUEUE_SIZE));
	}

	/**
	 * Builds a pooled, thread-safe client with a 120 s connect timeout, a 60 s read timeout, up to
	 * 1000 connections in total and 100 per host, plain http on port 80 and https on port 443.
	 */
	private DefaultHttpClient getHttpClient() {
		X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

		HttpParams httpParams = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(httpParams, 120000);
		HttpConnectionParams.setSoTimeout(httpParams, 60000);
		ConnManagerParams.setMaxTotalConnections(httpParams, 1000);
		// Allow more connections per route
		ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(100));

		// Register different default schemes http and https
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		socketFactory.setHostnameVerifier(hostnameVerifier);
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", socketFactory, 443));

		ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

		DefaultHttpClient client = new DefaultHttpClient(connectionManager, httpParams);
		client.setCookieStore(new BasicCookieStore());

		// Reset the default proxy
		HttpHost NO_HOST = new HttpHost(ConnRouteParams.NO_HOST);
		// Setting the default proxy to NO_HOST makes requests go direct rather than through any
		// system proxy.
		client.getParams().setParameter(ConnRouteParams.DEFAULT_PROXY, NO_HOST);

		return client;
	}

	/**
	 * Matches the header value case-insensitively, so "GZIP" also counts; a missing header means
	 * plain content.
	 */
	private boolean isGzipped(HttpResponse response) {
		Header contentEncoding = response.getFirstHeader("Content-Encoding");
		if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			return true;
		}
		return false;
	}

	/**
	 * Only queues the work and always returns false; the real result reaches the set later through
	 * fetchDone.
	 */
	private synchronized boolean fetch(final DownloadSet downloadSet, final DownloadItem downloadItem) {
		executor.execute(new Runnable() {
			public void run() {
				// All whitespace is stripped, so "a b.mp4" is fetched as "ab.mp4", and that
				// stripped URL is also the one reported to fetchDone.
				String url = downloadItem.url.replaceAll("\\s", "");
				String file = downloadItem.file;
				long expectedSize = downloadItem.size;
				long actualSize = 0;
				Loggy.storage("fetching " + url + " to " + file);

				/*
				 * If file exists and has the right size, do not fetch it
				 */
				File maybeFile = new File(file);
				if (maybeFile.exists()) {
					// For example, an expected size of 5000 with a 5000-byte file skips the
					// download, and a 4000-byte file is downloaded again and overwritten. An
					// expected size of 0 accepts any existing file.
					if (maybeFile.length() == expectedSize || expectedSize == 0) {
						Loggy.storage("cached asset validation passed or size defined as zero an file exists... skipping fetch " + file);
						downloadSet.fetchDone(url, file, 0);
						return;
					}
					Loggy.storage("file size mismatch manifest size "  + expectedSize + " actual size " + maybeFile.length() + " " + url + " will be redownloaded");
				}

				/*
				 * If sdcard is not present, fail
				 */
				if (Utils.isSdCardPresent() == false) {
					downloadSet.fetchDone(url, file, -1);
					return;
				}

				/*
				 * Otherwise, download it
				 */
				synchronized (StorageManagerImpl.class) {
					// The class lock keeps concurrent tasks from each building their own client.
					if (httpClient == null) {
						httpClient = getHttpClient();
					}
				}
				HttpGet get = new HttpGet(url);
				HttpResponse response = null;
				try {
					response = httpClient.execute(get);
				} catch (ClientProtocolException e) {
					Loggy.storage("Fetch failed for " + url, e);
					downloadSet.fetchDone(url, file, -1);
					return;
				} catch (IOException e) {
					Loggy.storage("Fetch failed for " + url, e);
					downloadSet.fetchDone(url, file, -1);
					return;
				}
				int httpResponse = response.getStatusLine().getStatusCode();
				if (httpResponse != 200) {
					Loggy.storage(url + " failed to download. HttpResponse: " + httpResponse);
					// Consuming the body hands the connection back to the pool.
					try {
						if (response.getEntity() != null)
							response.getEntity().consumeContent();
					} catch (IOException e) {}
					downloadSet.fetchDone(url, file, -1);
					return;
				}
				InputStream isgzip = null;
				try {
					isgzip = response.getEntity().getContent();
				} catch (Exception e) {
					Loggy.storage("Fetch failed for " + url, e);
					downloadSet.fetchDone(url, file, -1);
					return;
				}

				// Plain content stream unless the response is gzip-encoded
				InputStream is = isgzip;
				FileOutputStream fOut = null;

				try {
					if (isGzipped(response)) {
						is = new GZIPInputStream(isgzip);
					}
					File initialFile = new File(file);
					fOut = new FileOutputStream(initialFile);
					
					int bytesRead;
					byte[] buffer = new byte[READ_BUFFER_SIZE];
					// actualSize is only logged; it is not checked against the expected size.
					while((bytesRead = is.read(buffer)) != -1) {
						actualSize += bytesRead;
						fOut.write(buffer, 0, bytesRead);
					}

					fOut.flush();
					fOut.close();
					is.close();
					// When the body is not gzipped, is and isgzip are the same stream, so it is
					// closed twice.
					isgzip.close();
				} catch (Exception e) {
					Loggy.storage("Fetch failed for " + url, e);
					// The failure is reported before the streams are closed and the partial file
					// is removed.
					downloadSet.fetchDone(url, file, -1);
					try {
						if (fOut != null) {
							fOut.flush();
							fOut.close();
						}
						is.close();
						isgzip.close();
					}
					catch (Exception ex) {}
					// A partial file would pass the size check of an item whose size is 0.
					new File(file).delete();
					return;
				}

				Loggy.storage("StorageManager.fetchDone(" + url + ", " + file + ", " + actualSize + ")");
				downloadSet.fetchDone(url, file, 0);
				return;
			}
		});
		Loggy.storage("StorageManager.fetch(" + downloadItem.url + ", " + downloadItem.file + ")");
		return false;
	}

	/**
	 * Creates the .hide folder under the external cache directory when it is missing. It returns
	 * "" when no external storage is mounted or the app has no external cache directory.
	 */
	public synchronized String baseDir() {
		if (Utils.isSdCardPresent() && context.getExternalCacheDir() != null) {
			String baseDir = context.getExternalCacheDir().toString() + "/.hide";
			File baseDirFile = new File(baseDir);
			baseDirFile.mkdirs();
			Loggy.storage("StorageManager.baseDir(): " + baseDir);
			return baseDir;
		}
		return "";
	}

	public File getAssetBasePath() {
		return new File(baseDir());
	}

	/**
	 * shutdownNow interrupts running downloads and drops queued ones. Clearing instance makes the
	 * next getInstance build a fresh executor.
	 */
	public void stop() {
		Loggy.storage("shutting down...");
		if (executor != null) executor.shutdownNow();
		instance = null;
	}

	/**
	 * The tasks run asynchronously, so failed() only stops the loop if an earlier task has already
	 * reported a failure by the time it is checked.
	 */
	public void fetch(DownloadSet downloadSet) {
		for (DownloadItem it : downloadSet) {
			fetch(downloadSet, it);
			if (downloadSet.failed()) {
				return;
			}
		}
	}
}
