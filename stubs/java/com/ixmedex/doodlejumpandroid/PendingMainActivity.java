/*
 * Stands in for MainActivity (src/main/java/.../MainActivity.java, kept out of the build until
 * every manager it creates compiles) so that AlarmNotification, which names MainActivity.class in
 * the intent that reopens the game, compiles. Delete this file when MainActivity comes in.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;

class MainActivity extends Activity {
}
