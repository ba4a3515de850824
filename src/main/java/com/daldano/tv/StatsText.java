/*
 * Matches figures such as "512 / 2048 MB", "1,5 GB" or "75%".
 */
package com.daldano.tv;

import java.util.regex.Pattern;

public abstract class StatsText {
    public static final Pattern MEASUREMENT = Pattern
            .compile("[0-9]+(?:[.,][0-9]+)?(?:\\s*/\\s*[0-9]+(?:[.,][0-9]+)?)?(?:\\s+(?:MB|GB)|%)");
}
