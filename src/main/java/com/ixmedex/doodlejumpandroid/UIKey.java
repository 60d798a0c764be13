/*
 * Inherits next from Resuable, so it can sit in a free list.
 */
package com.ixmedex.doodlejumpandroid;

/**
 * One key event for the game loop: key code and action (0 down, 1 up, -1 other).
 */
public class UIKey extends Resuable {
    public int keyCode;
    public int action;
}
