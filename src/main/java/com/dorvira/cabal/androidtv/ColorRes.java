/*
 * Holds one mutable static int used as a resource identifier.
 */
package com.dorvira.cabal.androidtv;

public abstract class ColorRes {
    public static int extraInputMethodEnabled = 2131034115;
}
