package org.alnovel.mobile.log;

/**
 * A tag that log entries are filed under
 */
public interface ILogTag {

	String tag();

}
