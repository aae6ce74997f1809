package org.alnovel.mobile.log;

/**
 * Receives the log entries of one level, or of every level when logLevel() is null
 */
public interface LogListener {

	LogLevel logLevel();

	void newLog(LogEntry logEntry);

}
