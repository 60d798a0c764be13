/*
 * Enumerates exactly two consent values, with no unset or unknown state.
 */
package com.ixmedex.doodlejumpandroid;

public enum ConsentStatus {
    EXPLICIT_YES,
    EXPLICIT_NO
}
