package com.daldano.tv.pond;

/** A koi swimming in the pond. */
public final class Fish {
    public float x, y, angle, speed, turn, fear, phase, finPhase;
    public int skin;             // skin index, 0..5
    public float wander;         // current wander heading
    public float wanderTime;     // seconds until the next heading change
    public float cruise;         // this fish's own cruising speed
    public float motionTimer;    // seconds until it next reconsiders whether to swim
    public boolean stroking;     // currently swimming (a stroke + glide) vs resting in a glide
    /**
     * newFish sets depth and targetDepth in .15..0.9 and response in .2..1.5.
     */
    public float length;         // body length in art units (~69..105), per-fish size variety
    public float soloClock;      // this fish's private swim clock
    public float bankBlocked;
    public float bankEscape;
    public float bankHeading;
    public float depth;          // place in the water column
    public float targetDepth;
    public float response;
    public float effort;         // current stamina scalar
    public float beatHz;         // stroke cadence
    public float sociability;    // personal tolerance scalar for group spacing
    /**
     * The pellet this fish is heading for.
     */
    public Food target;
    /**
     * Built last in newFish, after all other fields are set.
     */
    public KoiPose pose; // skeleton/intent layer
}
