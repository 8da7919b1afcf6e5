/*
 * Translates short text keys into other keys for builds from stores other than Google, using three
 * static lookup tables. initMaps fills the tables and must run before translate, or every
 * non-Google lookup returns null. translate looks in the special table first, then the extra
 * table, then the general table.
 */
package com.dorvira.cabal.androidtv;

import app.purchase.store.StoreClient;

import java.util.HashMap;
import java.util.Map;

public abstract class StringTranslator {
    /**
     * These are raw-typed maps from key to replacement. Values are cast to String on read, which
     * works because initMaps stores only strings.
     */
    static Map generalMap = new HashMap();
    static Map specialMap = new HashMap();
    static Map extraMap = new HashMap();

    // Google builds use the key as is; other stores map it through the tables below.
    public static String translate(String str)
    {
        // The name is lower-cased first, so a store name containing google in any letter case
        // returns the key unchanged and no table is read.
        if(StoreClient.getInstance().getStoreName().toLowerCase().contains("google"))
        {
            return str;
        }
        else
        {
            // Special takes precedence over extra: a key such as quf360 is in both tables, and the
            // special answer is used. Every key shared by the two tables maps to itself in both.
            if (hasSpecial(str)) {
                return (String) specialMap.get(str);
            } else if (hasExtra(str)) {
                return (String) extraMap.get(str);
            } else {
                // A key found in no table gives null, because HashMap.get returns null for a
                // missing key. Any key gives null if initMaps has not run yet.
                return (String) generalMap.get(str);
            }
        }
    }

    /**
     * Calling this again puts the same pairs back and leaves the tables unchanged. It is not
     * synchronized, so it must finish before other threads call translate.
     */
    public static void initMaps()
    {
        generalMap.put("z2zevj", "nlowd2");
        generalMap.put("94rdod", "98t2kr");
        generalMap.put("kldief", "2mkvq9");
        generalMap.put("3plp3h", "gelgvr");
        generalMap.put("5lzxob", "2lc6az");
        generalMap.put("nk488b", "o1hu2g");
        generalMap.put("z3g5g0", "78edqq");
        generalMap.put("qjjumw", "rxyeko");
        generalMap.put("s9w6jz", "mji9kg");
        generalMap.put("48g6ry", "gfwien");
        generalMap.put("g3zhle", "c6qkmn");
        generalMap.put("c70pwq", "8j10f5");
        generalMap.put("sa0j4p", "58n47t");
        generalMap.put("rra3xd", "dmy4n0");
        generalMap.put("6jdkvy", "h992d7");
        generalMap.put("5xv8c8", "h7esqg");
        generalMap.put("1wzt02", "k7zkis");
        generalMap.put("a9peuc", "lg2xoc");
        generalMap.put("nztq1h", "iydpxa");
        generalMap.put("shpsaq", "gnrca2");
        generalMap.put("54m4g7", "jx6bfu");
        generalMap.put("72sjkw", "8q389n");
        generalMap.put("pn8c7q", "47bky2");
        generalMap.put("ejot7q", "wwpzjl");
        generalMap.put("1cudif", "ni6rbm");
        // This key maps to itself, so translate returns d0ks7e unchanged.
        generalMap.put("d0ks7e", "d0ks7e");

        specialMap.put("mwg8ry", "63gvl0");
        specialMap.put("l06nej", "rykjvi");
        specialMap.put("tksdrl", "btzrmu");
        specialMap.put("x68613", "29smo3");
        specialMap.put("osnn0m", "91nqz8");
        specialMap.put("psxkmp", "1qf9do");
        specialMap.put("c4mhau", "y546gh");
        specialMap.put("ri6ce8", "z2eobb");
        specialMap.put("90vtgf", "cx9sbt");
        specialMap.put("4mk8yx", "u77av9");
        specialMap.put("ygyqan", "6q43bt");
        specialMap.put("sfuerx", "b488o9");
        specialMap.put("5xhn40", "4f920m");
        specialMap.put("76z9sv", "6dbcfs");
        specialMap.put("enndxo", "mfpv0r");
        specialMap.put("duculh", "2og3e2");
        specialMap.put("lmd01m", "ugryun");
        specialMap.put("laeylb", "o81eln");
        specialMap.put("1jrwyo", "191eel");
        specialMap.put("pkzb67", "dcimex");

        // These seventeen keys map to themselves and are repeated in extraMap. Through translate,
        // specialMap always answers for them.
        specialMap.put("quf360", "quf360");
        specialMap.put("dg5sbn", "dg5sbn");
        specialMap.put("5355pc", "5355pc");
        specialMap.put("et2kva", "et2kva");
        specialMap.put("14mr8n", "14mr8n");
        specialMap.put("g9ts2c", "g9ts2c");
        specialMap.put("nokwb1", "nokwb1");
        specialMap.put("fswnih", "fswnih");
        specialMap.put("e01z0x", "e01z0x");
        specialMap.put("55ozkl", "55ozkl");
        specialMap.put("dhykxx", "dhykxx");
        specialMap.put("rkgl91", "rkgl91");
        specialMap.put("kt29h4", "kt29h4");
        specialMap.put("jw4t78", "jw4t78");
        specialMap.put("8bd1bl", "8bd1bl");
        specialMap.put("s5dlct", "s5dlct");
        specialMap.put("s510fu", "s510fu");

        extraMap.put("qwgeum", "9ezpvf");
        extraMap.put("req01r", "cwmphr");
        extraMap.put("a5xm8v", "se15po");
        extraMap.put("h6kanv", "lpnj3f");
        extraMap.put("x5sd6k", "lfuwrk");
        extraMap.put("clpt91", "dv7rn5");
        extraMap.put("wzrpk8", "p5g3su");
        extraMap.put("gz5j2b", "llafkt");
        extraMap.put("19nbe3", "s0cph5");
        extraMap.put("rehx24", "zg145i");
        extraMap.put("qw6j3c", "hapsy6");
        extraMap.put("t03a2l", "ijz72n");
        extraMap.put("h0ug74", "bbvj43");
        extraMap.put("i74w91", "eqc7vq");
        extraMap.put("j4yz7r", "8sc2i1");
        extraMap.put("un58ap", "a53xwr");
        extraMap.put("j9pcc2", "sdapuv");
        extraMap.put("3yh54p", "bxz19e");
        extraMap.put("sy485w", "oncqp4");
        extraMap.put("qew2mm", "10oq3a");

        // These are the same seventeen identity pairs, so hasExtra is true for these keys even
        // when called on its own.
        extraMap.put("quf360", "quf360");
        extraMap.put("dg5sbn", "dg5sbn");
        extraMap.put("5355pc", "5355pc");
        extraMap.put("et2kva", "et2kva");
        extraMap.put("14mr8n", "14mr8n");
        extraMap.put("g9ts2c", "g9ts2c");
        extraMap.put("nokwb1", "nokwb1");
        extraMap.put("fswnih", "fswnih");
        extraMap.put("e01z0x", "e01z0x");
        extraMap.put("55ozkl", "55ozkl");
        extraMap.put("dhykxx", "dhykxx");
        extraMap.put("rkgl91", "rkgl91");
        extraMap.put("kt29h4", "kt29h4");
        extraMap.put("jw4t78", "jw4t78");
        extraMap.put("8bd1bl", "8bd1bl");
        extraMap.put("s5dlct", "s5dlct");
        extraMap.put("s510fu", "s510fu");
    }

    /**
     * Only the presence of the key is checked.
     */
    public static boolean hasExtra(String str)
    {
        return extraMap.containsKey(str);
    }

    public static boolean hasSpecial(String str)
    {
        return specialMap.containsKey(str);
    }
}
