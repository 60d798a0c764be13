/*
 * Holds six fixed string constants, the SKU names treated as non-consumable purchases, and SXR,
 * which XORs each character of a string with a key.
 */
package com.ixmedex.doodlejumpandroid;

public class GoogleConstants {
    public static final String Part1 = "LHHCHk@OCfjpijhF8v1C@PDG@@NB@P9@LHHCBfJB@PD@pC7Xw1KmS8RXtCIS@Qssr";
    public static final String Part2 = "ARqQS[iXzTxNudnV1RuH1kGwVI-AliRHpgwJ:LI-RwSXz1HcRVAr[5I;r`a[0M6Nfkq";
    public static final String Part3 = "QvSrm1W75NkPOuVA,{2(tg6`dKkLi{V6w@tu7ibR170pqULNgH:rsgrIhfOVIZoMtkp";
    public static final String Part4 = "OuJpR\\Q\\wo}3\\L^4EKeReoQ6keo\\0i|7PTUpIviLT\\Ep<M`h+wr5Kcl}SBG|wjSFAftv";
    public static final String Part5 = "6hnHD1P6d5Rm=60cU2MjCH}hbPdI17c|`FgNBHm\\.tSbaH.Hti`5gO.LAJChpAgMIjhO3";
    public static final String Part6 = "OKOJKjMRc|V_wCnm\\QAuOQWh2DlwH4j4mJwDsSV6)NVTe~1|PWOBGWGD";

    static final String[] NonConsumableSkus = {
            "unlock_full_game",
            "sku.store.noads",
    };

    // XORs every character of the input with the given key
    public static String SXR(String input, int key)
    {
        char[] chars = input.toCharArray();
        for(int i = 0; i<chars.length; i++) {
            // The compound assignment narrows back to char, so only the low 16 bits of key take
            // effect; applying SXR twice with the same key gives back the input.
            chars[i] ^= key;
        }
        return String.valueOf(chars);
    }
}
