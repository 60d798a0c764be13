/*
 * Stand-in for the Play Store's billing service behind the billing client (not part of the client
 * library): the catalogue (catalogue.txt beside this file: id|title|description|price), what the
 * account owns, and the user's answer in a purchase flow. Nothing is owned and every purchase
 * flow is cancelled by the user unless a test's own call (own, payNextPurchase) says otherwise;
 * available = false makes the service unreachable.
 */
package com.android.billingclient.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PlayStore {

    public static boolean available = true;
    static boolean payNext;
    static final List<Purchase> owned = new ArrayList<>();
    static final Map<String, ProductDetails> catalogue = load();
    private static int tokens;

    private PlayStore() {
    }

    /** The user pays in the next purchase flow. */
    public static void payNextPurchase() {
        payNext = true;
    }

    /** The account owns the product, bought earlier and not yet acknowledged. */
    public static Purchase own(String productId) {
        // Tokens are numbered from a counter that reset never clears, so no two purchases in one
        // run share a token.
        Purchase p = new Purchase(productId, "token-" + (++tokens));
        owned.add(p);
        return p;
    }

    /** What the account owns of the product, or null. */
    public static Purchase find(String productId) {
        for (Purchase p : owned)
            if (p.getSkus().contains(productId))
                return p;
        return null;
    }

    public static void reset() {
        available = true;
        payNext = false;
        owned.clear();
    }

    static Purchase byToken(String token) {
        for (Purchase p : owned)
            if (p.getPurchaseToken().equals(token))
                return p;
        return null;
    }

    private static Map<String, ProductDetails> load() {
        Map<String, ProductDetails> items = new HashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                PlayStore.class.getResourceAsStream("catalogue.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\\|");
                if (f.length == 4 && !line.startsWith("#"))
                    items.put(f[0], new ProductDetails(f[0], f[1], f[2], f[3]));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return items;
    }
}
