/*
 * Callback interface declaring one no-argument method, gamesUpdated.
 */
package com.larvalabs.tactics.network;

public interface GameUpdateListener {
    public void gamesUpdated();
}
