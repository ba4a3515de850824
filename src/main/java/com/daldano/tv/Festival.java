package com.daldano.tv;

import java.time.LocalDate;

/** A configured festive period: its name, last day, greeting and accent colour. */
public final class Festival {
    /** No festival: an empty name, no end date, no greeting and no accent. */
    public static final Festival NONE = new Festival("", null, "", 0);

    /** Lower-case name such as "diwali"; empty for none. */
    public final String name;
    /** Last festive day, inclusive; null means no end date. */
    public final LocalDate until;
    /** Greeting shown in place of the usual one; empty uses the built-in greeting. */
    public final String greeting;
    /** Opaque accent colour; 0 means none. */
    public final int accent;

    public Festival(String name, LocalDate until, String greeting, int accent) {
        this.name = name;
        this.until = until;
        this.greeting = greeting;
        this.accent = accent;
    }
}
