package cn.com.talvevo.mctk.log.level;

import java.util.logging.Level;

/**
 * java.util.logging level for the toolkit's VERBOSE messages.
 */
public class VerboseLevel extends Level {

	public VerboseLevel() {
		super("VERBOSE", 400);
	}
}
