/*
 * Stand-in for MoPub's privacy ConsentStatus (part of an ad SDK): the consent states, and
 * fromString, the lookup from a stored name that falls back to UNKNOWN.
 */
package com.mopub.common.privacy;

public enum ConsentStatus {
    EXPLICIT_YES,
    EXPLICIT_NO,
    UNKNOWN,
    POTENTIAL_WHITELIST,
    DNT;

    public static ConsentStatus fromString(String name) {
        for (ConsentStatus status : values()) {
            if (status.name().equals(name)) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
