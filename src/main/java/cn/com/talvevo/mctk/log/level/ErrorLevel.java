package cn.com.talvevo.mctk.log.level;

import java.util.logging.Level;

/**
 * java.util.logging level for the toolkit's ERROR messages.
 */
public class ErrorLevel extends Level {

	public ErrorLevel() {
		super("ERROR", 1000);
	}
}
