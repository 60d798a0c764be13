/*
 * Stand-in for LevelPlay's LevelPlayAdInfo: the ad a callback is about (no members are called).
 */
package com.unity3d.mediation;

/**
 * Has no members, whereas the SDK's class names the ad unit and ad network.
 */
public class LevelPlayAdInfo {
}
