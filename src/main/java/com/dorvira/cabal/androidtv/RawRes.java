package com.dorvira.cabal.androidtv;

public abstract class RawRes
{
    public static int rawA = 2131689474;
    public static int rawB = 2131689479;
}
