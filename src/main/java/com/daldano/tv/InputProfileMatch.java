package com.daldano.tv;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

/** Whether a profile's identity tokens name the model the running TV reports. */
public abstract class InputProfileMatch {

    /** Marketing words too generic to mean a specific model. */
    public static final HashSet GENERIC = new HashSet(Arrays.asList(
            "tv", "smarttv", "smarttvpro", "androidtv", "googletv",
            "ledtv", "uhdtv", "hdtv", "4ktv", "atv", "tvbox", "box"));

    /**
     * profileId, profileName and all four model and brand arguments must be non-null, or
     * lowercasing them throws.
     */
    public static boolean matches(String profileId, String profileBrand, String profileName,
                           String modelIdentifier, String modelId, String modelName,
                           String brand) {
        // Split the id into whole-word tokens so a short brand only matches a full word.
        String id = (profileBrand + " " + profileId.replace('-', ' ')).toLowerCase(Locale.ROOT);
        // Example: brand "LG" with id "oled-c1" gives the text "lg oled c1" and the words {lg,
        // oled, c1}.
        HashSet words = new HashSet(Arrays.asList(id.split("[^a-z0-9_]+")));

        boolean brandMatched = false;
        for (String b : new String[] { modelName, brand }) {
            String bl = b.toLowerCase(Locale.ROOT);
            // Values shorter than two characters never match. The prefix test runs on the raw
            // profileId, so it only hits ids that are already lowercase.
            if (bl.length() >= 2
                    && (words.contains(bl) || profileId.startsWith(bl + "-")))
                brandMatched = true;
        }
        if (!brandMatched) return false;

        // A model identifier among the id's words is enough.
        for (String s : new String[] { modelIdentifier, modelId }) {
            String sl = s.toLowerCase(Locale.ROOT);
            // Values need at least three characters, so very short codes can't match a stray word.
            if (sl.length() >= 3 && words.contains(sl))
                return true;
        }

        // Otherwise the profile's name must appear within the id.
        String name = profileName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        // The name needs four or more letters or digits and must not be a generic word. It is
        // compared without separators, e.g. "Bravia X90" becomes "braviax90".
        return name.length() >= 4
                && !GENERIC.contains(name)
                && (brandMatched || name.matches(".*[0-9].*"))
                && id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "").contains(name);
    }
}
