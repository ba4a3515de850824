/*
 * Holds and parses a saved ordering: a dock name, a list of distinct keys and a docked count,
 * which is -1 when the line is absent. decode returns null rather than throwing for any input that
 * breaks the format.
 */
package com.daldano.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Format: "tvhome-order 1\n" + "dock <dock>\n" + optional "docked <n>\n" + one key per line. */
public final class Order {

    public final String dock;
    public final List keys;
    public final int docked;

    public Order(String dock, ArrayList order, int docked) {
        this.dock = dock;
        // Keys are copied and wrapped, so later changes to the caller's list don't reach this
        // object.
        this.keys = Collections.unmodifiableList(new ArrayList<>(order));
        this.docked = docked;
    }

    public static Order decode(String text) {
        if (text == null)
            return null;
        // The -1 limit keeps trailing empty strings, so a final newline gives one empty last line,
        // the only empty line accepted.
        String[] lines = text.split("\n", -1);
        if (lines.length < 2 || !lines[0].equals("tvhome-order 1") || !lines[1].startsWith("dock "))
            return null;
        int line = 2;
        int docked = -1;
        if (lines.length > line && lines[line].startsWith("docked ")) {
            try {
                docked = Integer.parseInt(lines[line].substring(7));
            } catch (NumberFormatException e) {
                return null;
            }
            if (docked < 0)
                return null;
            line++;
        }
        ArrayList order = new ArrayList<String>();
        for (; line < lines.length; line++) {
            if (lines[line].isEmpty()) {
                if (line != lines.length - 1)
                    return null;
                break;
            }
            // A repeated key rejects the whole text.
            if (order.contains(lines[line]))
                return null;
            order.add(lines[line]);
        }
        // docked may not exceed the key count: "docked 3" with two keys returns null.
        if (docked > order.size())
            return null;
        return new Order(lines[1].substring(5), order, docked);
    }
}
