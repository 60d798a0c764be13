/*
 * The callback carries no result or error details at all.
 */
package com.ixmedex.doodlejumpandroid;

/**
 * Told once a mediation SDK has finished starting (AppLovinManager, IronSourceManager).
 */
public interface SdkInitializationCompletedListener {
    void onInitializationFinished();
}
