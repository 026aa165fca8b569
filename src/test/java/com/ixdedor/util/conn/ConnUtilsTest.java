/*
 * Runs ConnUtils against a small HTTP server on a loopback socket and checks what each status code
 * gives: a body, null, a FileNotFoundException, an HttpException or an OAuthException. It also
 * checks when a cached copy answers once the server is gone. Each test starts its own server on a
 * free port and closes it afterwards, which ends the server thread.
 */
package com.ixdedor.util.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixdedor.util.exception.HttpException;
import com.ixdedor.util.exception.NetworkException;
import com.ixdedor.util.exception.OAuthException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnUtilsTest {

	private ServerSocket server;
	private String base;

	/** A plain HTTP/1.1 server answering by path; POST and PUT bodies are echoed. */
	@Before
	public void startServer() throws Exception {
		// Port 0 binds a free port, so base is built from the port actually bound.
		server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		base = "http://127.0.0.1:" + server.getLocalPort();
		new Thread(new Runnable() {
			public void run() {
				try {
					// accept() throws once stopServer closes the socket, which ends the loop and
					// the thread.
					while (true)
						answer(server.accept());
				} catch (Exception e) {
					// closed
				}
			}
		}).start();
	}

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	private static void answer(Socket s) throws Exception {
		// ISO-8859-1 maps each byte to one char, so Content-Length also counts chars here.
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
		OutputStream out = s.getOutputStream();
		// The path is the second word of the request line, e.g. "GET /ok HTTP/1.1" gives /ok.
		String path = in.readLine().split(" ")[1];
		int length = 0;
		for (String line = in.readLine(); line.length() > 0; line = in.readLine()) {
			if (line.toLowerCase().startsWith("content-length:"))
				length = Integer.parseInt(line.substring(15).trim());
			// A client that sends Expect may hold the body back until 100 Continue, so that
			// interim answer is written before the body is read.
			if (line.toLowerCase().startsWith("expect:"))
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes());
		}
		char[] body = new char[length];
		// read may return fewer chars than asked, so it loops until Content-Length chars are in.
		for (int n = 0; n < length;)
			n += in.read(body, n, length - n);
		// The reason phrase after each code is the text ConnUtils puts into its exception
		// messages, as the asserts below show.
		String status = path.equals("/missing") ? "404 Not Found"
				: path.equals("/dup") ? "409 Product already exists"
				: path.equals("/auth") ? "401 The timestamp is to old"
				: path.equals("/gone") ? "204 No Content"
				: "200 OK";
		String reply = path.equals("/gone") ? "" : length > 0 ? new String(body) : "hello";
		out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + reply.length() + "\r\nConnection: close\r\n\r\n" + reply).getBytes("ISO-8859-1"));
		out.flush();
		s.close();
	}

	private static Headers auth() {
		Headers h = new Headers(1);
		h.add(new Header("Authorization", "OAuth realm=\"x\""));
		return h;
	}

	@Test
	public void statusCodesGiveTheAgreedResultsAndExceptions() throws Exception {
		ConnUtils c = new ConnUtils();
		assertEquals("hello", c.getString(base + "/ok", null, false));
		assertEquals("{\"a\":1}", c.post(base + "/echo", null, "{\"a\":1}"));
		assertEquals("{}", c.put(base + "/echo", auth(), "{}"));
		// A 204 answer makes post return null, and delete returns on it without throwing.
		assertNull(c.post(base + "/gone", null, "x"));
		c.delete(base + "/gone", null);
		try {
			c.getString(base + "/missing", null, false);
			fail();
		} catch (FileNotFoundException e) {
		}
		try {
			c.post(base + "/dup", null, "{}");
			fail();
		} catch (HttpException e) {
			assertEquals(409, e.getResponseCode());
			// The message is the reason phrase followed by the code in brackets.
			assertEquals("Product already exists (409)", e.getMessage());
		}
		try {
			c.getString(base + "/auth", auth(), false);
			fail();
		} catch (OAuthException e) {
			assertTrue(e.getMessage().contains("The timestamp is to old"));
		}
		// The same 401 without an Authorization header is a plain HttpException rather than an
		// OAuthException.
		try {
			c.delete(base + "/auth", null);
			fail();
		} catch (OAuthException e) {
			fail("no Authorization header was sent");
		} catch (HttpException e) {
			assertEquals(401, e.getResponseCode());
		}
	}

	@Test
	public void cachedCopyStandsInOnlyWhenAllowed() throws Exception {
		ConnUtils c = new ConnUtils();
		final String url = base + "/ok";
		c.getString(url, null, true);
		// The first fetch stored the answer; with the server closed, only calls that allow the
		// cache get it.
		server.close();

		assertEquals("hello", c.getString(url, null, true));
		try {
			c.getString(url, null, false);
			fail();
		} catch (NetworkException e) {
		}

		final String[] got = new String[1];
		final CountDownLatch done = new CountDownLatch(1);
		// The callback form also reports the cached copy, with cached set to true; the latch waits
		// for whichever callback runs.
		c.getString(url, null, new ConnUtilsCallback<String>() {
			@Override
			public boolean isUpdateRequired() {
				return false;
			}

			@Override
			public void onSuccess(String data, Headers headers, int responseCode, boolean cached) {
				got[0] = data + " " + cached;
				done.countDown();
			}

			@Override
			public void onError(NetworkException e, int responseCode) {
				got[0] = "error " + responseCode;
				done.countDown();
			}
		}, true);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals("hello true", got[0]);

		// Once the copy is cleared, even a fetch that allows the cache fails with a
		// NetworkException.
		assertTrue(c.clearCachedString(url));
		try {
			c.getString(url, null, true);
			fail();
		} catch (NetworkException e) {
		}
	}
}
