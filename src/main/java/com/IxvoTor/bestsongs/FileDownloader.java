/*
 * Handles one download intent at a time on the worker thread. onStartCommand runs on the main
 * thread and records each url in the shared requests map, flagging it when a CANCEL arrives.
 * download checks that flag before connecting, after each read and after the copy. The entry is
 * removed when handling ends, whatever the outcome.
 */
package com.IxvoTor.bestsongs;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time. Every broadcast carries the request's
 * extras back. A CANCEL for a url stops its queued or running download and removes the partial
 * file.
 */
public class FileDownloader extends AudioCacheWorker
{
	private static final String ACTION_CANCEL = "com.IxvoTor.bestsongs.FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = "com.IxvoTor.bestsongs.extra.FROM_URI";

	/**
	 * The urls queued or downloading, each with whether a cancel was asked for.
	 */
	private final Map<String, Boolean> requests = new ConcurrentHashMap<String, Boolean>();

	public FileDownloader()
	{
		super("FileDownloader", false);
	}

	/**
	 * A cancel is taken here, on the main thread, since the queued intents wait for the running
	 * download.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String url = intent.getStringExtra(EXTRA_FROM_URI);
		if(url != null)
		{
			if(ACTION_CANCEL.equals(intent.getAction()))
			{
				// replace changes only an existing entry, so a cancel for a url that is not queued
				// or running adds nothing.
				requests.replace(url, true);
			}
			else
			{
				// A new request for the same url clears an earlier cancel flag.
				requests.put(url, false);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(ACTION_CANCEL.equals(intent.getAction()))
		{
			// The cancel was already recorded in onStartCommand, so the worker has nothing left to
			// do with it.
			return;
		}
		String from = intent.getStringExtra(EXTRA_FROM_URI);
		File file = new File(intent.getStringExtra("com.IxvoTor.bestsongs.extra.TO_PATH"));
		// This restores an entry that a finished earlier intent for the same url removed, without
		// clearing a cancel that is already set.
		requests.putIfAbsent(from, false);
		try
		{
			download(from, file, intent);
		}
		catch(IOException ex)
		{
			// Any IOException, including a non-200 response, deletes whatever was written.
			file.delete();
			broadcastError(intent, ex.toString());
		}
		finally
		{
			// Once the entry is removed, a later CANCEL for this url finds nothing to replace.
			requests.remove(from);
		}
	}

	private void download(String from, File file, Intent request) throws IOException
	{
		// A cancel that arrived while this intent was queued ends it before a connection is
		// opened.
		if(isCancelled(from))
		{
			broadcast("CANCELLED", request);
			return;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
		try
		{
			connection.setRequestProperty("Accept", request.getStringExtra("com.IxvoTor.bestsongs.extra.ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			if(code != HttpURLConnection.HTTP_OK)
			{
				// For example, a 404 response throws "HTTP 404 " plus the response message, which
				// onHandleIntent broadcasts as ERROR.
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			// Only the media type is kept: "Audio/MPEG; charset=x" becomes "audio/mpeg", and a
			// missing header becomes "".
			type = type == null ? "" : type.split(";")[0].trim().toLowerCase();
			ArrayList<String> unacceptable = request.getStringArrayListExtra("com.IxvoTor.bestsongs.extra.UNACCEPTABLE_MIME_TYPES");
			if(unacceptable != null && unacceptable.contains(type))
			{
				// The output stream is not opened yet, so this call writes nothing.
				broadcastError(request, getString(R.string.unacceptable_mime_type, type));
				return;
			}
			broadcast("DOWNLOADING", request);
			// This is -1 when the length is unknown, so TOTAL_BYTES can be -1.
			long total = connection.getContentLength();
			long progress = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buffer = new byte[8192];
				for(int read = in.read(buffer); read >= 0; read = in.read(buffer))
				{
					// Checked before writing, so a cancel stops the copy within one read.
					if(isCancelled(from))
					{
						break;
					}
					out.write(buffer, 0, read);
					progress += read;
					// A copy carries the progress extras, so the request used by later broadcasts
					// stays unchanged.
					broadcast("PROGRESS", new Intent(request)
						.putExtra("com.IxvoTor.bestsongs.extra.PROGRESS_BYTES", progress)
						.putExtra("com.IxvoTor.bestsongs.extra.TOTAL_BYTES", total));
				}
			}
			finally
			{
				// Both streams close even when the copy fails, before the partial file may be
				// deleted below.
				out.close();
				in.close();
			}
			if(isCancelled(from))
			{
				file.delete();
				broadcast("CANCELLED", request);
			}
			else
			{
				broadcast("DOWNLOADED", request);
			}
		}
		finally
		{
			connection.disconnect();
		}
	}

	private boolean isCancelled(String from)
	{
		// A url missing from the map counts as not cancelled.
		return Boolean.TRUE.equals(requests.get(from));
	}

	private void broadcastError(Intent request, String errorMessage)
	{
		broadcast("ERROR", new Intent(request).putExtra("com.IxvoTor.bestsongs.extra.ERROR_MESSAGE", errorMessage));
	}
}
