/*
 * Maps a slide index to one of the twelve launcherSlide drawable identifiers.
 */
package com.dorvira.cabal.androidtv;

public abstract class DrawableSelector
{
    /**
     * Indexes are zero-based, so 1 gives launcherSlide02 and 11 gives launcherSlide12. Index 0,
     * any negative value and any value above 11 fall to the default and give launcherSlide01, so
     * the method never fails.
     */
    public static int getDrawableId(int i) {
        switch (i) {
            case 1:
                return DrawableRes.launcherSlide02;
            case 2:
                return DrawableRes.launcherSlide03;
            case 3:
                return DrawableRes.launcherSlide04;
            case 4:
                return DrawableRes.launcherSlide05;
            case 5:
                return DrawableRes.launcherSlide06;
            case 6:
                return DrawableRes.launcherSlide07;
            case 7:
                return DrawableRes.launcherSlide08;
            case 8:
                return DrawableRes.launcherSlide09;
            case 9:
                return DrawableRes.launcherSlide10;
            case 10:
                return DrawableRes.launcherSlide11;
            case 11:
                return DrawableRes.launcherSlide12;
            default:
                return DrawableRes.launcherSlide01;
        }
    }
}
