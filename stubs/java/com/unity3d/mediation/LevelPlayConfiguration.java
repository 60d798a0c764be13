/*
 * Stand-in for LevelPlay's LevelPlayConfiguration: what a successful init reports (no members are called).
 */
package com.unity3d.mediation;

public class LevelPlayConfiguration {
}
