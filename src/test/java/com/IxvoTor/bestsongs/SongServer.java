/*
 * Each request runs handle on a pooled thread. The path after the slash names page.html or a file
 * under songs/. The body is sent whole or, when slow is set, in timed chunks.
 */
package com.IxvoTor.bestsongs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Serves the placeholder songs in songs/ on the loopback address, as audio/wav, and page.html, a
 * web page. A slow server trickles the songs out.
 */
final class SongServer implements HttpHandler
{
	private final HttpServer server;
	/**
	 * Volatile because the test thread sets it while pool threads read it.
	 */
	volatile boolean slow;

	SongServer(int port) throws IOException
	{
		// Port 0 takes any free port, and url() reports the one actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
	}

	String url(String name)
	{
		return "http://localhost:" + server.getAddress().getPort() + "/" + name;
	}

	void stop()
	{
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		String name = exchange.getRequestURI().getPath().substring(1);
		File song = new File("songs", name);
		// page.html gets a fixed HTML body. Any other name must exist under songs/, or the reply
		// is a 404 with no body, which is what length -1 means.
		byte[] body = name.equals("page.html") ? "<html>not a song</html>".getBytes("UTF-8")
			: song.exists() ? Files.readAllBytes(song.toPath()) : null;
		if(body == null)
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		try
		{
			// Slow mode writes 256 bytes at a time with 50 ms after each chunk, so a 1000-byte
			// song takes four chunks and about 200 ms.
			int step = slow ? 256 : body.length;
			for(int at = 0; at < body.length; at += step)
			{
				out.write(body, at, Math.min(step, body.length - at));
				out.flush();
				if(step < body.length)
				{
					Thread.sleep(50);
				}
			}
		}
		catch(InterruptedException | IOException ex)
		{
			// the client went away
		}
		finally
		{
			exchange.close();
		}
	}
}
