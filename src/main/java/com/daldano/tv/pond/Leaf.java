/*
 * Mutable state of a drifting leaf, spawned, moved and removed by PondWorld.updateAmbient.
 */
package com.daldano.tv.pond;

public final class Leaf {
    public float x, y, vx, vy, phase, age, fade, size, angle;
    public boolean amber;
}
