// Stand-in servers (test sources only): starts the API stand-in (port 8443), the MCS stand-in (port 50625),
// the mail stand-in (SMTP, port 2525) and the off-path IAM (18443), UIAS (18080/18444) and licence (18445) stand-ins on loopback, as a program (main) or in-process for tests and the app's launcher (start/stop).
package stubs.server;

import java.io.IOException;
import java.io.UncheckedIOException;

/** Starts and stops all stand-in servers; api(), mcs(), smtp(), iam() and uias() give test code their accessors. */
public final class StandIns {
	private static ApiServer api;
	private static McsServer mcs;
	private static SmtpServer smtp;
	private static IamServer iam;
	private static UiasServer uias;
	private static LicenceServer lic;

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
			a.start();
			try {
				m.start();
				s.start();
				i.start();
				u.start();
				l.start();
			} catch (IOException e) {
				a.stop();
				m.stop();
				s.stop();
				i.stop();
				u.stop();
				throw e;
			}
			api = a;
			mcs = m;
			smtp = s;
			iam = i;
			uias = u;
			lic = l;
			System.getProperties().put(RUNNING, STOP);
		} catch (IOException e) {
			throw new UncheckedIOException("stand-in servers did not start", e);
		}
	}

	/** Stops the servers; the next start() begins again from the seed. */
	public static synchronized void stop() {
		if (api != null) {
			api.stop();
			mcs.stop();
			smtp.stop();
			iam.stop();
			uias.stop();
			lic.stop();
			api = null;
			mcs = null;
			smtp = null;
			iam = null;
			uias = null;
			lic = null;
			System.getProperties().remove(RUNNING, STOP);
		}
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
