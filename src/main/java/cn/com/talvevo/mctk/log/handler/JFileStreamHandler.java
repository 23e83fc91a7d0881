package cn.com.talvevo.mctk.log.handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ErrorManager;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * Writes log records to one file per day (mctk_yyyyMMdd.log) in the log directory. Files older than
 * dateinterval days are deleted when the handler is made; a file that grows beyond limit bytes is
 * started again.
 */
public class JFileStreamHandler extends StreamHandler {

	private final File dir;
	private final int limit;
	private final boolean append;
	private File current;
	/** Used only in the constructor and in the synchronized publish. */
	private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");

	public JFileStreamHandler(String dir, int limit, int dateinterval, boolean append) throws IOException {
		this.dir = new File(dir);
		this.limit = limit;
		this.append = append;
		if (!this.dir.exists() && !this.dir.mkdirs()) {
			throw new IOException("can not create log dir " + dir);
		}
		clean(dateinterval);
		open(append);
	}

	private void clean(int days) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		long oldest = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
		for (File f : files) {
			if (f.isFile() && f.getName().endsWith(".log") && f.lastModified() < oldest) {
				f.delete();
			}
		}
	}

	private String todayName() {
		return "mctk_" + dayFormat.format(new Date()) + ".log";
	}

	private void open(boolean appendTo) throws IOException {
		current = new File(dir, todayName());
		setOutputStream(new FileOutputStream(current, appendTo));
	}

	@Override
	public synchronized void publish(LogRecord record) {
		if (!isLoggable(record)) {
			return;
		}
		try {
			if (!current.getName().equals(todayName())) {
				open(append);
			} else if (current.length() > limit) {
				open(false);
			}
		} catch (IOException e) {
			reportError(null, e, ErrorManager.OPEN_FAILURE);
			return;
		}
		super.publish(record);
		flush();
	}
}
