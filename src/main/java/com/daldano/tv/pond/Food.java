/*
 * Plain mutable record for one food item, with no behaviour of its own.
 */
package com.daldano.tv.pond;

public final class Food {
    public float x, y, phase, age, fallTime;
    public boolean lead;
}
