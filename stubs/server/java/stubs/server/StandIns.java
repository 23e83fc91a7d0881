// Stand-in servers (test sources only): starts the API stand-in (port 8443) and the MCS stand-in (port 50625)
// on loopback, as a program (main) or in-process for tests and the app's launcher (start/stop).
package stubs.server;

import java.io.IOException;
import java.io.UncheckedIOException;

/** Starts and stops all stand-in servers; api() and mcs() give test code their accessors. */
public final class StandIns {
	private static ApiServer api;
	private static McsServer mcs;

	private StandIns() {
	}

	/** Starts the servers once (later calls keep the running ones and their state). */
	public static synchronized void start() {
		if (api != null) {
			return;
		}
		try {
			ApiServer a = new ApiServer(ApiServer.SEED);
			McsServer m = new McsServer();
			a.start();
			try {
				m.start();
			} catch (IOException e) {
				a.stop();
				throw e;
			}
			api = a;
			mcs = m;
		} catch (IOException e) {
			throw new UncheckedIOException("stand-in servers did not start", e);
		}
	}

	/** Stops the servers; the next start() begins again from the seed. */
	public static synchronized void stop() {
		if (api != null) {
			api.stop();
			mcs.stop();
			api = null;
			mcs = null;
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

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stand-in servers on loopback: API https://<host>:" + ApiServer.PORT
				+ "/evidence//api/..., MCS https://<host>:" + McsServer.PORT + "/api/mcs/v1/... (Ctrl-C stops)");
		Thread.currentThread().join();
	}
}
