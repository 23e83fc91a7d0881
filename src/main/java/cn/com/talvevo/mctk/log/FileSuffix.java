package cn.com.talvevo.mctk.log;

/**
 * How log files are split; WHOLE keeps one file.
 */
public enum FileSuffix {
	WHOLE
}
