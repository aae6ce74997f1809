package org.alnovel.mobile.log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;

/**
 * Log levels which can also log in release mode if the app is set as debuggable
 * 
 */
public enum LogLevel {
	
	ERROR(Log.ERROR),
	WARN(Log.WARN),
	INFO(Log.INFO),
	/**
	 * DEBUG and VERBOSE are logged only while the app is set as debuggable.
	 */
	DEBUG(Log.DEBUG, true),
	VERBOSE(Log.VERBOSE, true);
	
	/**
	 * Stays null until the first listener is added, so notifyListener returns early until then.
	 */
	private static Set<LogListener> logListeners;
	
	public static void addLogListener(LogListener logListener) {
		if (logListeners == null) {
			logListeners = new HashSet<LogListener>();
		}
		// Locks on the set itself, the same lock notifyListener holds while iterating.
		synchronized (logListeners) {
			logListeners.add(logListener);
		}
	}

	// when set, every level is logged
	private static boolean isAppDebuggable;
	
	public static void setAppDebuggable(boolean isDebuggable) {
		isAppDebuggable = isDebuggable;
	}

	// levels that are only logged when the app is debuggable
	private boolean requiresDebuggable;
	
	private int level;

	private LogLevel(int level) {
		this(level, false);
	}

	private LogLevel(int level, boolean requiresDebuggable) {
		this.level = level;
		this.requiresDebuggable = requiresDebuggable;
	}

	@SuppressWarnings("javadoc")
	public void log(ILogTag tag, String msg) {
		if (isLoggable(tag, level)) {
			doLog(level, tag, msg);
		}
	}

	/**
	 * Logs an exception stack trace. The resulting message is:
	 * 
	 * The given <code>msg</code>, followed by ":\n" and the stack trace of the given <code>throwable</code>
	 * 
	 * @param tag The log entry tag
	 * @param msg The message
	 * @param throwable The throwable to show the stack trace for
	 */
	public void log(ILogTag tag, String msg, Throwable throwable) {
		// msg and throwable must not be null. The whole trace goes out in one println, so
		// listeners get one entry.
		if (isLoggable(tag, level)) {
			StringWriter sw = new StringWriter();
			sw.write(msg);
			sw.write(":\n");
			PrintWriter pw = new PrintWriter(sw, false);
			throwable.printStackTrace(pw);
			pw.flush();
			doLog(level, tag, sw.toString());
		}
	}

	/**
	 * tag must not be null, because tag.tag() is used for both the platform log and the listeners.
	 */
	private void doLog(final int level, final ILogTag tag, final String msg) {
		Log.println(level, tag.tag(), msg);
		notifyListener(tag, msg);
	}

	// a debuggable app logs everything, otherwise levels requiring debuggable are never logged
	private boolean isLoggable(final ILogTag tag, final int level) {
		return isAppDebuggable || !requiresDebuggable && Log.isLoggable(tag.tag(), level);
	}

	private void notifyListener(final ILogTag tag, final String logMsg) {
		if (logListeners == null) {
			return;
		}
		synchronized (logListeners) {
			for (LogListener logListener : logListeners) {
				// A listener with a null level gets every level, otherwise only its own level.
				// Callbacks run while the set's lock is held.
				if (logListener.logLevel() == null || logListener.logLevel() == this) {
					logListener.newLog(new LogEntry(this, tag, logMsg));
				}
			}
		}
	}

}
