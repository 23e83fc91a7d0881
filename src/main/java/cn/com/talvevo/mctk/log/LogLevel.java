package cn.com.talvevo.mctk.log;

/**
 * Names of the toolkit's log levels, as LogConfig prints them.
 */
public enum LogLevel {
	VERBOSE, DEBUG, INFO, WARN, ERROR
}
