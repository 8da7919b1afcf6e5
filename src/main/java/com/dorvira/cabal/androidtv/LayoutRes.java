/*
 * Holds nine mutable static int identifiers for layout resources. Their values run consecutively
 * from layoutA to layoutI.
 */
package com.dorvira.cabal.androidtv;

public abstract class LayoutRes {
    public static int layoutA = 2131558428;
    public static int launcherPatchPopup = 2131558429;
    public static int layoutC = 2131558430;
    public static int activityCabalLauncher = 2131558431;
    public static int layoutE = 2131558432;
    public static int layoutF = 2131558433;
    public static int layoutG = 2131558434;
    public static int layoutH = 2131558435;
    public static int layoutI = 2131558436;
}
