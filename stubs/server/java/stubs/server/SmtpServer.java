// Stand-in server (test sources only) for the app's mail server smtp.evidence.example (utils/EmailUtil):
// plain SMTP on loopback port 2525 (the test JVM gets -Dmail.smtp.port=2525); it receives every mail
// and keeps it in memory for test code, it delivers nothing.
package stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The mail stand-in: accepts SMTP sessions and keeps each received message. */
public final class SmtpServer {
	public static final int PORT = 2525;

	/** One received mail: its recipients and the message as sent (RFC 822 text). */
	public static final class Mail {
		public final List<String> to;
		public final String data;

		Mail(List<String> to, String data) {
			this.to = to;
			this.data = data;
		}
	}

	private final List<Mail> mails = new ArrayList<>();
	private ServerSocket socket;

	synchronized void start() throws IOException {
		socket = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
		final ServerSocket s = socket;
		Thread t = new Thread(() -> {
			while (!s.isClosed()) {
				try (Socket c = s.accept()) {
					session(c);
				} catch (IOException e) {
					// closed by stop(), or the client went away: next session
				}
			}
		}, "stand-in:" + PORT);
		t.setDaemon(true);
		t.start();
	}

	synchronized void stop() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// already closed
		}
		socket = null;
	}

	/** The mails received so far, oldest first. */
	public synchronized List<Mail> mails() {
		return new ArrayList<>(mails);
	}

	private void session(Socket c) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
		OutputStream out = c.getOutputStream();
		reply(out, "220 smtp.evidence.example stand-in");
		String from = null;
		List<String> to = new ArrayList<>();
		String line;
		while ((line = in.readLine()) != null) {
			String cmd = line.length() < 4 ? line.toUpperCase() : line.substring(0, 4).toUpperCase();
			switch (cmd) {
				case "HELO":
				case "EHLO":
					reply(out, "250 smtp.evidence.example");
					break;
				case "MAIL":
					from = address(line);
					to = new ArrayList<>();
					reply(out, "250 OK");
					break;
				case "RCPT":
					if (from == null) {
						reply(out, "503 MAIL first");
					} else {
						to.add(address(line));
						reply(out, "250 OK");
					}
					break;
				case "DATA":
					if (to.isEmpty()) {
						reply(out, "503 RCPT first");
						break;
					}
					reply(out, "354 End data with <CR><LF>.<CR><LF>");
					StringBuilder data = new StringBuilder();
					while ((line = in.readLine()) != null && !line.equals(".")) {
						data.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
					}
					synchronized (this) {
						mails.add(new Mail(to, data.toString()));
					}
					from = null;
					reply(out, "250 OK queued");
					break;
				case "RSET":
					from = null;
					reply(out, "250 OK");
					break;
				case "NOOP":
					reply(out, "250 OK");
					break;
				case "QUIT":
					reply(out, "221 Bye");
					return;
				default:
					reply(out, "502 Command not implemented");
			}
		}
	}

	private static String address(String line) {
		int a = line.indexOf('<');
		int b = line.indexOf('>', a + 1);
		return a >= 0 && b > a ? line.substring(a + 1, b) : line.substring(line.indexOf(':') + 1).trim();
	}

	private static void reply(OutputStream out, String text) throws IOException {
		out.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}
}
