/*
 * Checks that Order.decode reads a versioned header, the dock line, an optional docked count and
 * the keys, and that it returns null for broken text.
 */
package com.daldano.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/** The saved home order (order.txt) that the grid is laid out from. */
public class OrderTest {

    @Test
    public void decodesDockDockedCountAndKeys() {
        Order order = Order.decode("tvhome-order 1\ndock a\ndocked 2\nx\ny\n");
        assertEquals("a", order.dock);
        assertEquals(2, order.docked);
        assertEquals(Arrays.asList("x", "y"), order.keys);
        // With no docked line the count comes back as -1, even when the dock name is empty.
        assertEquals(-1, Order.decode("tvhome-order 1\ndock \nx").docked);
    }

    @Test
    public void refusesBrokenText() {
        // Rejected cases: another header version, a repeated key, a blank line between keys,
        // docked 3 with only two keys, and a negative count.
        assertNull(Order.decode("tvhome-order 2\ndock a\nx"));
        assertNull(Order.decode("tvhome-order 1\ndock a\nx\nx"));
        assertNull(Order.decode("tvhome-order 1\ndock a\nx\n\ny"));
        assertNull(Order.decode("tvhome-order 1\ndock a\ndocked 3\nx\ny"));
        assertNull(Order.decode("tvhome-order 1\ndock a\ndocked -1\nx"));
    }
}
