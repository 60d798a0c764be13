/*
 * Stand-in for AppLovin MAX's AppLovinSdkConfiguration: the consent dialog state the SDK reports
 * after initialisation; DOES_NOT_APPLY unless a test sets it.
 */
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    public enum ConsentDialogState { UNKNOWN, APPLIES, DOES_NOT_APPLY }

    /** What the next initialisation reports (set by a test). */
    public static ConsentDialogState consentDialogState = ConsentDialogState.DOES_NOT_APPLY;

    private final ConsentDialogState state;

    AppLovinSdkConfiguration(ConsentDialogState state) {
        this.state = state;
    }

    public ConsentDialogState getConsentDialogState() {
        return state;
    }
}
