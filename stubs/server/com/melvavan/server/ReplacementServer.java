package com.melvavan.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small working replacement of the app's REST server (test scope): the requests the app's actions
 * and data classes make, answered from real in-memory state (Store) seeded from the class-path
 * resource /seed.json, on 127.0.0.1 at a free port. The app reaches it through its
 * "pref_server_address" setting, with "pref_use_ssl" off.
 * <p>
 * HTTP/1.1 is spoken here over a plain ServerSocket (keep-alive, "Expect: 100-continue",
 * Content-Length or chunked bodies) rather than with com.sun.net.httpserver, because that server
 * always writes its own reason phrase and the app reads error texts such as "Product already
 * exists" from the reason phrase.
 */
public class ReplacementServer {

	private final ServerSocket socket;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "replacement-server");
		t.setDaemon(true);
		return t;
	});
	private final Api api;

	private ReplacementServer() throws IOException {
		socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		api = new Api(new Store(address()));
	}

	/**
	 * Starts a freshly seeded server; every call gets its own state and port.
	 */
	public static ReplacementServer start() throws IOException {
		ReplacementServer server = new ReplacementServer();
		server.pool.execute(server::accept);
		return server;
	}

	/**
	 * "127.0.0.1:&lt;port&gt;", the form "pref_server_address" takes.
	 */
	public String address() {
		return "127.0.0.1:" + socket.getLocalPort();
	}

	public void stop() {
		try {
			socket.close();
		} catch (IOException e) {
			// closing anyway
		}
		pool.shutdownNow();
	}

	private void accept() {
		while (!socket.isClosed()) {
			try {
				Socket s = socket.accept();
				pool.execute(() -> serve(s));
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/**
	 * Answers the requests of one connection in turn until the client closes it or asks to.
	 */
	private void serve(Socket s) {
		try (Socket closing = s) {
			s.setSoTimeout(60000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				String requestLine = readLine(in);
				if (requestLine == null)
					return;
				if (requestLine.isEmpty())
					continue;
				String[] parts = requestLine.split(" ");
				Map<String, String> headers = new HashMap<String, String>();
				for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
					int colon = line.indexOf(':');
					if (colon > 0)
						headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
				}
				String length = headers.get("content-length");
				boolean chunked = "chunked".equalsIgnoreCase(headers.get("transfer-encoding"));
				boolean hasBody = chunked || (length != null && Long.parseLong(length) > 0);
				if (hasBody && "100-continue".equalsIgnoreCase(headers.get("expect"))) {
					out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					out.flush();
				}
				byte[] body = chunked ? readChunked(in) : readBytes(in, length == null ? 0 : Integer.parseInt(length));
				String target = parts.length > 1 ? parts[1] : "/";
				int q = target.indexOf('?');
				Api.Request request = new Api.Request(parts[0], q < 0 ? target : target.substring(0, q),
						q < 0 ? "" : target.substring(q + 1), headers, body);
				Api.Response response = api.handle(request);
				boolean close = "close".equalsIgnoreCase(headers.get("connection"))
						|| (parts.length > 2 && parts[2].equals("HTTP/1.0"));
				write(out, request, response, close);
				if (close)
					return;
			}
		} catch (SocketException e) {
			// the client went away
		} catch (IOException e) {
			// idle timeout or broken connection
		}
	}

	private static void write(OutputStream out, Api.Request request, Api.Response response, boolean close)
			throws IOException {
		StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.code).append(' ')
				.append(response.reason).append("\r\n");
		if (response.code != 204)
			head.append("Content-Type: ").append(response.type).append("\r\nContent-Length: ")
					.append(response.body.length).append("\r\n");
		for (Map.Entry<String, String> h : response.headers.entrySet())
			head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
		head.append("Connection: ").append(close ? "close" : "keep-alive").append("\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		if (!request.method.equals("HEAD") && response.code != 204)
			out.write(response.body);
		out.flush();
	}

	/**
	 * One CRLF-ended line (a bare LF is taken too), or null at the end of the stream.
	 */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r')
				sb.append((char) c);
		}
		return c == -1 && sb.length() == 0 ? null : sb.toString();
	}

	private static byte[] readBytes(InputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		for (int read = 0; read < n;) {
			int r = in.read(b, read, n - read);
			if (r < 0)
				throw new IOException("body cut short");
			read += r;
		}
		return b;
	}

	private static byte[] readChunked(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0;) {
			body.write(readBytes(in, size));
			readLine(in);
		}
		for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
			// trailers are dropped
		}
		return body.toByteArray();
	}
}
