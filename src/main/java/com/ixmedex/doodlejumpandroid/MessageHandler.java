/*
 * Each handler returns an int to the caller; both audio managers always return 0.
 */
package com.ixmedex.doodlejumpandroid;

/**
 * A Java service registered with NotificationCenter: it is handed every message and acts on the
 * codes it knows.
 */
public interface MessageHandler {
    int handleMessage(int message, Object data, int dataSize);
}
