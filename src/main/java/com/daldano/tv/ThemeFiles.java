/*
 * Accepts plain image file names such as "Beach.PNG", and rejects null, hidden names like ".a.png"
 * and any path separator.
 */
package com.daldano.tv;

import java.util.regex.Pattern;

public abstract class ThemeFiles {
    public static final Pattern IMAGE = Pattern.compile(
            "[A-Za-z0-9_.-]+\\.(jpg|jpeg|png|webp)", Pattern.CASE_INSENSITIVE);

    public static boolean collectionImage(String name) {
        return name != null && !name.startsWith(".") && IMAGE.matcher(name).matches();
    }
}
