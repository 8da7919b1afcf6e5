/*
 * Holds mutable static int identifiers for drawable resources. DrawableSelector reads the twelve
 * launcherSlide fields to pick a slide image by index. The fields are not final, so any code can
 * reassign them.
 */
package com.dorvira.cabal.androidtv;

public abstract class DrawableRes {
    public static int launcherSlide01 = 2131230808;
    /**
     * The values rise in the text order of the names, so slides 10 to 12 come between 01 and 02.
     * The slide order therefore differs from the order of the numbers, and DrawableSelector maps
     * each index by name.
     */
    public static int launcherSlide10 = 2131230809;
    public static int launcherSlide11 = 2131230810;
    public static int launcherSlide12 = 2131230811;
    public static int launcherSlide02 = 2131230812;
    public static int launcherSlide03 = 2131230813;
    public static int launcherSlide04 = 2131230814;
    public static int launcherSlide05 = 2131230815;
    public static int launcherSlide06 = 2131230816;
    public static int launcherSlide07 = 2131230817;
    public static int launcherSlide08 = 2131230818;
    public static int launcherSlide09 = 2131230819;
    public static int launcherSlideDotOff = 2131230932;
    public static int launcherSlideDotOn = 2131230933;
    public static int launcherSlideInNext = 2131230946;
    public static int launcherSlideOutNext = 2131230947;
    public static int drawableQ = 2131230949;
    public static int drawableR = 2131230956;
    public static int drawableS = 2131230957;
    public static int launcherSlideInPrev = 2131230987;
    public static int launcherSlideOutPrev = 2131230988;
    public static int launcherLogoFadeIn = 2131230989;
    public static int drawableW = 2131231001;
}
