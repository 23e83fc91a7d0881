package cn.com.talvevo.mctk.log.level;

import java.util.logging.Level;

/**
 * java.util.logging level for the toolkit's DEBUG messages.
 */
public class DebugLevel extends Level {

	public DebugLevel() {
		super("DEBUG", 500);
	}
}
