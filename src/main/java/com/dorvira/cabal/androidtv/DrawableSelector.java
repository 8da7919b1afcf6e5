package com.dorvira.cabal.androidtv;

public abstract class DrawableSelector
{
    public static int getDrawableId(int i) {
        switch (i) {
            case 1:
                return DrawableRes.drawableE;
            case 2:
                return DrawableRes.drawableF;
            case 3:
                return DrawableRes.drawableG;
            case 4:
                return DrawableRes.drawableH;
            case 5:
                return DrawableRes.drawableI;
            case 6:
                return DrawableRes.drawableJ;
            case 7:
                return DrawableRes.drawableK;
            case 8:
                return DrawableRes.drawableL;
            case 9:
                return DrawableRes.drawableB;
            case 10:
                return DrawableRes.drawableC;
            case 11:
                return DrawableRes.drawableD;
            default:
                return DrawableRes.drawableA;
        }
    }
}
