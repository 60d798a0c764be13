/*
 * Declares Main as a DJCustomActivity subclass with no members of its own.
 */
package com.dormetix.doodlejump;

public class Main extends DJCustomActivity 
{
}
