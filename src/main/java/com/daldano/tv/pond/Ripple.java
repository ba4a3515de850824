/*
 * Mutable ripple record; PondWorld.ripple creates these and keeps twelve at most.
 */
package com.daldano.tv.pond;

public final class Ripple {
    public float x, y, age, power;
}
