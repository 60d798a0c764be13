/*
 * Four public strings; price is kept as display text, not as a number.
 */
package com.ixmedex.doodlejumpandroid;

/**
 * One product of a 39 answer.
 */
public class SkuData {
    public String sku;
    public String title;
    public String description;
    public String price;
}
