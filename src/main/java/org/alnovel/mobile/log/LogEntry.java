/*
 * Holds one log record of level, tag and message, which LogLevel builds for each listener it
 * notifies. describe gives the full text, while toString gives a short one-line preview.
 */
package org.alnovel.mobile.log;

import java.io.Serializable;

/**
 * A Log entry for the mobile plugin
 * 
 */
public class LogEntry implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private LogLevel level;
	private ILogTag tag;
	private String msg;
	
	public LogEntry(LogLevel level, ILogTag tag, String msg) {
		this.level = level;
		this.tag = tag;
		this.msg = msg;
	}

	/**
	 * Level and tag stay null, so describe prints "null" for both and toString drops the tag
	 * prefix.
	 */
	public LogEntry(String customMessage) {
		this(null, null, customMessage);
	}
	
	public String describe() {
		return "Level: " + level + "\n" +
				"Tag: " + tag + "\n\n" +
				msg;
	}

	public LogLevel getLevel() {
		return level;
	}

	public String getMsg() {
		return msg;
	}

	public ILogTag getTag() {
		return tag;
	}

	@Override
	public String toString() {
		// The preview is capped at 20 characters: a 25-character message shows its first 20
		// followed by "...". A null msg throws here.
		int msgLength = Math.min(msg.length(), 20);
		String ellipsis = "";
		if (msgLength < msg.length()) {
			ellipsis = "...";
		}
		return (tag == null ? "" : tag + " - ") + msg.substring(0, msgLength) + ellipsis;
	}
	
}
