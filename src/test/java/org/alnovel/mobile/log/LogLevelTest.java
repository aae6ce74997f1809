/*
 * Checks that LogLevel writes each entry to Android's log, read back through ShadowLog, and hands
 * it to every registered listener whose level matches, or that listens to all levels with null.
 * Listeners register in their constructor and are never removed, so each test counts only what its
 * own listeners receive. The @After step calls the static setAppDebuggable(false), so debug mode
 * never carries into the next test.
 */
package org.alnovel.mobile.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Logging to Android's log and to the listeners
 */
@RunWith(RobolectricTestRunner.class)
public class LogLevelTest {

    /**
     * Records each entry it is given. Because it registers in its constructor, it counts from the
     * moment it is made.
     */
    private static class Listener implements LogListener {
        final LogLevel level;
        final List<LogEntry> entries = new ArrayList<>();

        Listener(LogLevel level) {
            this.level = level;
            LogLevel.addLogListener(this);
        }

        @Override
        public LogLevel logLevel() {
            return level;
        }

        @Override
        public void newLog(LogEntry logEntry) {
            entries.add(logEntry);
        }
    }

    @After
    public void notDebuggable() {
        LogLevel.setAppDebuggable(false);
    }

    @Test
    public void logsToAndroidAndToListenersOfThatLevel() {
        // A null level receives every level. One ERROR entry therefore reaches all and errors, but
        // not warnings.
        Listener all = new Listener(null), errors = new Listener(LogLevel.ERROR), warnings = new Listener(LogLevel.WARN);
        LogLevel.ERROR.log(LogTag.DESFireEV1, "The card answered with an unknown status", new IllegalStateException("boom"));
        assertEquals(1, all.entries.size());
        assertEquals(1, errors.entries.size());
        assertEquals(0, warnings.entries.size());
        LogEntry entry = errors.entries.get(0);
        // toString gives the tag, " - " and the first 20 characters of the message followed by
        // "...".
        assertEquals("DESFireEV1 - The card answered wi...", entry.toString());
        assertTrue(entry.describe().startsWith("Level: ERROR\nTag: DESFireEV1\n\nThe card answered with an unknown status:\n"));
        // The stored message carries the throwable's text, and that same text went to Android's
        // log under the tag's name.
        assertTrue(entry.getMsg().contains("java.lang.IllegalStateException: boom"));
        assertEquals(entry.getMsg(), ShadowLog.getLogsForTag("DESFireEV1").get(0).msg);
    }

    @Test
    public void logsDebugOnlyWhenDebuggable() {
        Listener all = new Listener(null);
        // DEBUG entries are dropped, for listeners too, until setAppDebuggable(true) is called.
        LogLevel.DEBUG.log(LogTag.AES, "not debuggable");
        assertEquals(0, all.entries.size());
        LogLevel.setAppDebuggable(true);
        LogLevel.DEBUG.log(LogTag.AES, "debuggable");
        assertEquals("debuggable", all.entries.get(0).getMsg());
    }
}
