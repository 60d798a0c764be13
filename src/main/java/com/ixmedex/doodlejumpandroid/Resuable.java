/*
 * Subclasses inherit next, so UIKey and UITouch can be chained with no wrapper objects.
 */
package com.ixmedex.doodlejumpandroid;

/**
 * An object that Pool keeps in its free list, linked through next.
 */
public class Resuable {
    public Resuable next;
}
