/*
 * Stand-in for LevelPlay's LevelPlayAdError: why a load or display failed (no members are called).
 */
package com.unity3d.mediation;

/**
 * Has no members, whereas the SDK's class reports an error code and message.
 */
public class LevelPlayAdError {
}
