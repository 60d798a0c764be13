/*
 * Stand-in for LevelPlay's LevelPlayInitListener: the answer to LevelPlay.init.
 */
package com.unity3d.mediation;

public interface LevelPlayInitListener {
    void onInitFailed(LevelPlayInitError error);

    void onInitSuccess(LevelPlayConfiguration configuration);
}
