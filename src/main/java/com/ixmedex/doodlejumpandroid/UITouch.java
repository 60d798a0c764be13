/*
 * Keeps x and y as floats so sub-pixel positions survive; next comes from Resuable.
 */
package com.ixmedex.doodlejumpandroid;

/**
 * One touch event for the game loop: pointer id, event type (0 down, 1 move, 2 up, -1 other) and
 * position.
 */
public class UITouch extends Resuable {
    public int id;
    public int eventType;
    public float x;
    public float y;
}
