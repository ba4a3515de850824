package com.daldano.tv;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The launcher's Language setting. The language chosen in the launcher's
 * Config is applied to a wrapped context and mirrored into
 * Locale.getDefault() so anything else that formats text uses the same locale.
 */
public abstract class LauncherLocale {

    /**
     * Accepts a 2–3 letter lowercase language plus optional hyphenated subtags, e.g. "pt-BR". Any
     * other value leaves the base context unchanged.
     */
    public static final Pattern TAG =
            Pattern.compile("[a-z]{2,3}(-[A-Za-z0-9]{1,8})*");

    /** Wrap a base context with the chosen language; themes are untouched. */
    public static Context wrap(Context base) {
        String tag = Config.load(base).locale;
        Locale locale = (tag != null && TAG.matcher(tag.trim()).matches())
                ? Locale.forLanguageTag(tag.trim()) : null;
        if (locale == null) return base;
        // This is process-wide and stays set even when a later call returns base unchanged.
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        return base.createConfigurationContext(configuration);
    }
}
