package com.daldano.tv;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filename filters selected by id.
 */
public final class FileSuffixFilter implements FilenameFilter {
    private final int kind;

    public FileSuffixFilter(int kind) {
        this.kind = kind;
    }

    /**
     * Accepts cached videos, collection images or preview images, depending on the id.
     */
    @Override
    public boolean accept(File directory, String name) {
        // Suffix matches are case-sensitive.
        switch (kind) {
            case 0: // AerialCache
                return name.endsWith(".mov");
            case 1: // ThemeProvider
                return ThemeFiles.collectionImage(name);
            // Any other id, including a negative one, selects preview images.
            default:
                return name.endsWith(".img");
        }
    }

}
