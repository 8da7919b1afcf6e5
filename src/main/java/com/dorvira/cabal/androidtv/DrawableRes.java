package com.dorvira.cabal.androidtv;

public abstract class DrawableRes {
    public static int drawableA = 2131230808;
    public static int drawableB = 2131230809;
    public static int drawableC = 2131230810;
    public static int drawableD = 2131230811;
    public static int drawableE = 2131230812;
    public static int drawableF = 2131230813;
    public static int drawableG = 2131230814;
    public static int drawableH = 2131230815;
    public static int drawableI = 2131230816;
    public static int drawableJ = 2131230817;
    public static int drawableK = 2131230818;
    public static int drawableL = 2131230819;
    public static int drawableM = 2131230932;
    public static int drawableN = 2131230933;
    public static int drawableO = 2131230946;
    public static int drawableP = 2131230947;
    public static int drawableQ = 2131230949;
    public static int drawableR = 2131230956;
    public static int drawableS = 2131230957;
    public static int drawableT = 2131230987;
    public static int drawableU = 2131230988;
    public static int drawableV = 2131230989;
    public static int drawableW = 2131231001;
}
