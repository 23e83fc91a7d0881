/*
 * Turns each java.util.logging record into text: a timestamped line with the level and message,
 * followed by the thrown exception's stack trace when the record carries one.
 */
package cn.com.talvevo.mctk.log.format;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record: time, level, message, then the stack trace if there is one.
 */
public class JLogFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {
		StringBuilder sb = new StringBuilder();
		// A new SimpleDateFormat is made for each record, since that class is not thread-safe and
		// format may be called from several threads.
		sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())))
				.append(' ').append(record.getLevel().getName())
				.append(' ').append(formatMessage(record))
				.append(System.lineSeparator());
		if (record.getThrown() != null) {
			StringWriter sw = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(sw));
			sb.append(sw);
		}
		return sb.toString();
	}
}
