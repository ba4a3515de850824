/*
 * Holds the whole pond state: the fish, food, ripple and leaf lists, one turtle, and two random
 * sources. The fixed-seed random drives fish creation, and the caller-seeded weather drives
 * ambient raindrop ripples and leaves. The traced shoreline profiles are rescaled to 1600x900 to
 * give waterClearance. newFish uses it to keep spawns off the bank, updateAmbient uses it to place
 * drops and fade leaves, and disturb scares nearby animals. The constructor must assign weather
 * before its first ambientRange call, because ambientRange reads it.
 */
package com.daldano.tv.pond;

import com.daldano.tv.TrafficProperties;

import java.util.ArrayList;
import java.util.Random;

/** The simulated koi pond in 1600x900 art space. */
public final class PondWorld {
    // size of the source art the shoreline profiles below were traced in
    static final float W = 1672f, H = 941f;
    public final ArrayList<Fish> fish = new ArrayList<>();
    public final ArrayList<Food> food = new ArrayList<>();
    public final ArrayList<Ripple> ripples = new ArrayList<>();
    public final ArrayList<Leaf> leaves = new ArrayList<>();
    public final Turtle turtle;
    public float time;
    public float tempo = 1f;
    public float lastFeed = -10f;
    /**
     * A fixed seed means the same fish sizes, skins and positions are produced on every run.
     */
    public final Random random = new Random(68431L);
    public final Random weather; // ambient-only
    public float untilDrop, untilLeaf;
    public float nextWake;
    /**
     * Upper bound applied by setCount, so requests above 40 create only 40 fish.
     */
    private static final int MAX_FISH = 40;

    public PondWorld(long weatherSeed) {
        weather = new Random(weatherSeed);
        // These calls read weather, which is why it is assigned on the line above.
        untilDrop = ambientRange(8f, 20f);
        untilLeaf = ambientRange(18f, 42f);
        setCount(20);
        turtle = new Turtle();
        turtle.x = 620f; turtle.y = 600f; turtle.angle = -0.4f;
        turtle.speed = 10f; turtle.phase = 1.2f; turtle.effort = 0.65f;
        turtle.wander = -0.4f; turtle.wanderTime = 6f; turtle.motionTime = 8f;
        turtle.paddling = true;
        turtle.pose = new TrafficProperties(turtle);
    }

    // Shoreline outlines as (position, edge) pairs in source-art coordinates
    public static final float[] LEFT = { 0,245,145,232,220,147,310,58,425,36,480,33,520,98,565,146,610,250,647,286,710,304,755,333,790,370,835,450,890,505,941,515 };
    public static final float[] RIGHT = { 0,1260,75,1410,118,1400,155,1455,188,1428,241,1440,264,1460,296,1477,328,1510,367,1515,416,1510,457,1555,510,1550,566,1505,607,1470,653,1445,706,1460,757,1470,824,1450,895,1380,941,1350 };
    public static final float[] TOP = { 0,260,120,228,235,178,315,153,390,138,490,173,555,185,628,146,700,132,775,143,840,102,900,124,955,133,1010,87,1080,69,1160,106,1240,141,1325,118,1395,120,1465,159,1540,230,1672,380 };
    public static final float[] BOTTOM = { 0,715,400,831,490,887,535,922,930,928,1085,911,1160,895,1230,872,1290,813,1365,825,1410,791,1500,740,1672,667 };

    public static float clamp(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }
    public static float hypot(float x, float y) { return (float) Math.hypot(x, y); }
    // Piecewise-linear lookup of an outline at x, found by binary search
    public static float profile(float[] p, float x) {
        int lo = 0, hi = p.length / 2 - 1;
        while (hi - lo > 1) { int m = (lo + hi) / 2; if (x < p[m * 2]) hi = m; else lo = m; }
        float t = clamp((x - p[lo * 2]) / (p[hi * 2] - p[lo * 2]), 0f, 1f);
        return p[lo * 2 + 1] + (p[hi * 2 + 1] - p[lo * 2 + 1]) * t;
    }
    // Distance from the point to the nearest shore; negative on land
    public static float waterClearance(float px, float py) {
        // Converts the 1600x900 point into source-art units for the lookups, then scales each edge
        // back. LEFT and RIGHT are keyed by y, while TOP and BOTTOM are keyed by x. For example,
        // the centre (800,450) becomes (836, 470.5).
        float x = px * W / 1600f, y = py * H / 900f;
        float a = px - profile(LEFT, y) * 1600f / W;
        float b = profile(RIGHT, y) * 1600f / W - px;
        float c = py - profile(TOP, x) * 900f / H;
        float d = profile(BOTTOM, x) * 900f / H - py;
        // The smallest of the four side gaps is the clearance, so it is positive only inside all
        // four edges.
        return Math.min(Math.min(a, b), Math.min(c, d));
    }
    /**
     * Normalises an angle into [-π, π] via atan2 of its sine and cosine.
     */
    public static float wrap(float a) { return (float) Math.atan2(Math.sin(a), Math.cos(a)); }

    public float ambientRange(float lo, float hi) {
        return lo + weather.nextFloat() * (hi - lo);
    }

    public Fish newFish(boolean launch) {
        Fish f = new Fish();
        f.effort = 0.65f; f.beatHz = 1f; f.sociability = 1f;
        f.x = range(190, 1410);
        f.y = range(140, 760);
        // Pulls a random spot up to eight times, 25% toward the centre (800,450) each time, until
        // it has at least 100 clearance. After eight pulls it stays wherever it landed.
        for (int i = 0; i < 8 && waterClearance(f.x, f.y) < 100f; i++) {
            f.x = lerp(f.x, 800f, 0.25f);
            f.y = lerp(f.y, 450f, 0.25f);
        }
        f.angle = range(0, 6.283185f);
        if (launch) {
            // walk out from the centre to the shore, then refine the edge by bisection
            float nx = (float) Math.cos(f.angle), ny = (float) Math.sin(f.angle);
            f.x = 800f;
            f.y = 450f;
            // Marches in 8-unit steps while the next step keeps at least 86 clearance. Six
            // halvings of [0,8] then place the fish within 0.125 units of that contour.
            while (waterClearance(f.x + nx * 8f, f.y + ny * 8f) >= 86f) {
                f.x += nx * 8f; f.y += ny * 8f;
            }
            float lo = 0f, hi = 8f;
            for (int i = 0; i < 6; i++) {
                float m = (lo + hi) * .5f;
                if (waterClearance(f.x + nx * m, f.y + ny * m) >= 86f) lo = m; else hi = m;
            }
            f.x += nx * lo;
            f.y += ny * lo;
            // Turns the fish to face back into the pond, reversing its heading and jittering it by
            // up to ±0.23 rad.
            f.angle = wrap(f.angle + (float) Math.PI + range(-.23f, .23f));
        }
        f.wander = f.angle;
        // Both start at the same value from 22 to 36. cruise keeps it as the fish's own base
        // speed.
        f.cruise = f.speed = range(22, 36);
        f.length = range(69, 105);
        f.phase = range(0, 6.28f); f.soloClock = f.phase * 5.2f;
        f.finPhase = range(0, (float) (Math.PI * 2));
        f.stroking = random.nextBoolean();
        f.motionTimer = range(0.5f, 2.5f);
        f.depth = f.targetDepth = range(.15f, .9f);
        f.response = range(.2f, 1.5f);
        f.skin = random.nextInt(6);
        f.pose = new KoiPose(f);
        return f;
    }

    static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    public float range(float lo, float hi) { return lo + (hi - lo) * random.nextFloat(); }

    public void disturb(float x, float y) {
        ripple(x, y, 1.5f);
        for (Fish f : fish) {
            // Fish within 260 units get full fear and a wander heading pointing straight away from
            // the disturbance. The turtle below uses a 220-unit radius instead.
            if (hypot(f.x - x, f.y - y) < 260f) {
                f.fear = 1f;
                f.wander = (float) Math.atan2(f.y - y, f.x - x);
            }
        }
        if (hypot(turtle.x - x, turtle.y - y) < 220f) {
            turtle.fear = 1f;
            turtle.wander = (float) Math.atan2(turtle.y - y, turtle.x - x);
        }
    }

    public void ripple(float x, float y, float power) {
        Ripple r = new Ripple();
        r.x = x;
        r.y = y;
        r.power = power;
        // The list is capped at 12 entries by dropping index 0, the oldest ripple, first.
        ripples.add(r);
        while (ripples.size() > 12) ripples.remove(0);
    }

    public void setCount(int count) {
        // Clamps the count to 0..MAX_FISH. Growing appends non-launch fish; shrinking removes from
        // the end, so the newest fish go first.
        int target = (int) clamp(count, 0, MAX_FISH);
        while (fish.size() < target) fish.add(newFish(false));
        while (fish.size() > target) fish.remove(fish.size() - 1);
    }

    public void updateAmbient(float dt) {
        untilDrop -= dt;
        untilLeaf -= dt;
        if (untilDrop <= 0f) {
            untilDrop = ambientRange(14f, 37f);
            // Tries up to eight random spots for one with more than 65 clearance. If none
            // qualifies, no drop ripple appears this cycle, but the timer has already been reset.
            for (int i = 0; i < 8; i++) {
                float x = ambientRange(215f, 1420f), y = ambientRange(185f, 785f);
                if (waterClearance(x, y) > 65f) { ripple(x, y, .54f); break; }
            }
        }
        if (untilLeaf <= 0f) {
            untilLeaf = ambientRange(47f, 95f);
            // At most three leaves exist at once; when full, the timer still restarts and the
            // spawn is skipped.
            if (leaves.size() < 3) {
                Leaf l = new Leaf();
                // Negative age delays the leaf by 2.6 s. On the first step where age reaches 0,
                // wasLaunching triggers one landing ripple.
                l.age = -2.6f;
                l.fade = 1f;
                l.x = ambientRange(320f, 1240f); l.y = ambientRange(230f, 505f);
                l.phase = ambientRange(0, (float) (Math.PI * 2)); l.size = ambientRange(8f, 13f);
                l.angle = ambientRange(-0.85f, 0.85f); l.amber = weather.nextBoolean();
                float dir = ambientRange(0, (float) (Math.PI * 2)), speed = ambientRange(7f, 12f);
                // Only half the sampled speed is used, so drift runs 3.5 to 6 units per second.
                l.vx = (float) Math.cos(dir) * speed * .5f;
                l.vy = (float) Math.sin(dir) * speed * .5f;
                leaves.add(l);
            }
        }
        // Iterates backwards so removing index i does not skip the next leaf.
        for (int i = leaves.size() - 1; i >= 0; i--) {
            Leaf l = leaves.get(i);
            boolean wasLaunching = l.age < 0f;
            l.age += dt;
            if (l.age < 0f) continue;
            if (wasLaunching) ripple(l.x, l.y, .48f);
            float drift = l.age * .38f + l.phase;
            l.x += (l.vx + (float) Math.sin(drift) * 1.35f) * dt;
            l.y += (l.vy + (float) Math.cos(drift * .9f) * 1.05f) * dt;
            l.angle += (float) Math.sin(drift * .8f) * dt * .14f;
            // Fade is full from 19 units off shore and reaches 0 at the bank, for example 0.5 at
            // 9.5 units. At 0 or on land the leaf is removed.
            l.fade = clamp(waterClearance(l.x, l.y) / 19f, 0f, 1f);
            if (l.fade <= 0f) leaves.remove(i);
        }
    }
}
