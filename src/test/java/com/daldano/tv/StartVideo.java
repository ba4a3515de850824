package com.daldano.tv;

import org.robolectric.annotation.GraphicsMode;

/**
 * The start (Start) in the legacy graphics mode, for films (start.aerials): only there is a
 * surface made from a video view's texture valid. Its picture shows no text.
 */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class StartVideo extends Start {
}
