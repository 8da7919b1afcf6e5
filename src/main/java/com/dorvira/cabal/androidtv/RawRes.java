/*
 * Holds raw resource identifiers; PatchService reads patchPublicKey for verification.
 */
package com.dorvira.cabal.androidtv;

public abstract class RawRes
{
    public static int launcherBgm = 2131689474;
    public static int patchPublicKey = 2131689479;
}
