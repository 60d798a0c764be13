/*
 * Plain mutable holder pairing a request id and response code with a highscores string.
 */
package com.ixmedex.doodlejumpandroid;

public class HighscoresData {
    public int requestId;

    public int responseCode;
    public String highscores;
}
