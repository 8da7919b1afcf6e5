package com.dorvira.cabal.androidtv;

public abstract class ColorRes {
    public static int colorA = 2131034115;
}
