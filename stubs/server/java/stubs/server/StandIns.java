// Stand-in servers (test sources only): starts the API stand-in (port 8443), the MCS stand-in (port 50625),
// the mail stand-in (SMTP, port 2525) and the off-path IAM (18443), UIAS (18080/18444) and licence (18445) stand-ins on loopback, as a program (main) or in-process for tests and the app's launcher (start/stop).
package stubs.server;

import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/** Starts and stops all stand-in servers; api(), mcs(), smtp(), iam() and uias() give test code their accessors. */
public final class StandIns {
	private static ApiServer api;
	private static McsServer mcs;
	private static SmtpServer smtp;
	private static IamServer iam;
	private static UiasServer uias;
	/** The stops of the started servers, run in order by stop() or when a later server does not start. */
	private static final List<Runnable> stops = new ArrayList<>();

	/** JVM-wide: the stop of the copy that runs the servers (each Robolectric sandbox loads its own copy of this class). */
	private static final String RUNNING = "stubs.server.running";
	private static final Runnable STOP = StandIns::stop;

	private StandIns() {
	}

	/** Starts the servers once (later calls keep the running ones and their state). */
	public static synchronized void start() {
		if (api != null) {
			return;
		}
		Object running = System.getProperties().get(RUNNING);
		if (running instanceof Runnable) {
			((Runnable) running).run();
		}
		try {
			ApiServer a = new ApiServer(ApiServer.SEED);
			McsServer m = new McsServer();
			SmtpServer s = new SmtpServer();
			IamServer i = new IamServer();
			UiasServer u = new UiasServer(m);
			LicenceServer l = new LicenceServer();
			try {
				serve(ApiServer.PORT, a);
				serve(McsServer.PORT, m);
				s.start();
				stops.add(s::stop);
				serve(IamServer.PORT, i);
				u.start();
				stops.add(u::stop);
				serve(LicenceServer.PORT, l);
			} catch (IOException e) {
				stopAll();
				throw e;
			}
			api = a;
			mcs = m;
			smtp = s;
			iam = i;
			uias = u;
			System.getProperties().put(RUNNING, STOP);
		} catch (IOException e) {
			throw new UncheckedIOException("stand-in servers did not start", e);
		}
	}

	/** Stops the servers; the next start() begins again from the seed. */
	public static synchronized void stop() {
		if (api != null) {
			stopAll();
			api = null;
			mcs = null;
			smtp = null;
			iam = null;
			uias = null;
			System.getProperties().remove(RUNNING, STOP);
		}
	}

	private static void serve(int port, HttpHandler handler) throws IOException {
		Http.Running r = Http.start(port, handler);
		stops.add(r::stop);
	}

	private static void stopAll() {
		stops.forEach(Runnable::run);
		stops.clear();
	}

	public static synchronized ApiServer api() {
		start();
		return api;
	}

	public static synchronized McsServer mcs() {
		start();
		return mcs;
	}

	public static synchronized SmtpServer smtp() {
		start();
		return smtp;
	}

	public static synchronized IamServer iam() {
		start();
		return iam;
	}

	public static synchronized UiasServer uias() {
		start();
		return uias;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stand-in servers on loopback: API https://<host>:" + ApiServer.PORT
				+ "/evidence//api/..., MCS https://<host>:" + McsServer.PORT + "/api/mcs/v1/..., SMTP port "
				+ SmtpServer.PORT + " (Ctrl-C stops)");
		Thread.currentThread().join();
	}
}
