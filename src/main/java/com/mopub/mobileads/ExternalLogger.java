package com.mopub.mobileads;

/**
 * An observer to be notified of MoPub log messages.
 */
public interface ExternalLogger {
    /**
     * Called when a MoPub library log message is generated.
     *
     * @param message the log message.
     */
    public void AppendLog(final String message);

    /**
     * Called when a MoPub library log message is generated.
     *
     * @param message the log message.
     * @param exception a {@link Throwable} object associated with the given message.
     */
    public void AppendLog(final String message, final Throwable exception);
}
