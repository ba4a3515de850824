package com.daldano.tv.pond;

import com.daldano.tv.TrafficProperties;

/** The pond's turtle. */
public final class Turtle {
    /**
     * Fear radius is 220 here, against 260 for fish. setCount never adds or removes the turtle.
     */
    public float x, y, angle, speed, phase, fear, turn, effort;
    public float wander, wanderTime;
    public float motionTime;     // seconds until the turtle next decides to paddle or drift
    public boolean paddling;     // currently swimming (a stroke + glide) vs resting in a glide
    public TrafficProperties pose; // skeleton/intent layer
    public Food target;
}
