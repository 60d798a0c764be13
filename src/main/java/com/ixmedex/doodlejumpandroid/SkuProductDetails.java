/*
 * Exposes one set of string getters over either a Play Billing ProductDetails or a legacy
 * SkuDetails, picking the source by a mode flag fixed at construction. Callers fill the public
 * field that matches the mode. Each getter reads only that field and returns an empty string when
 * it is null.
 */
package com.ixmedex.doodlejumpandroid;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;

class SkuProductDetails
{
    public ProductDetails productDetails = null;
    public SkuDetails skuDetails = null;
    /**
     * Chosen once in the constructor; true selects productDetails, false selects skuDetails.
     */
    private boolean isProductDetailsModeEnabled = false;

    public SkuProductDetails(boolean value)
    {
        isProductDetailsModeEnabled = value;
    }

    public final String getSkuID()
    {
        if (isProductDetailsModeEnabled)
        {
            if(productDetails != null)
            {
                return productDetails.getProductId();
            }
        }
        else
        {
            if (skuDetails != null)
            {
                return skuDetails.getSku();
            }
        }
        // Reached when the field for the active mode is null; the other field is never consulted,
        // so a SkuDetails set while in ProductDetails mode still yields "".
        return "";
    };

    public final String getPrice()
    {
        if (isProductDetailsModeEnabled)
        {
            if(productDetails != null)
            {
                // The price is taken from the one-time purchase offer's formatted price string.
                return productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
            }
        }
        else
        {
            if (skuDetails != null)
            {
                return skuDetails.getPrice();
            }
        }
        return "";
    };

    public final String getSkuName()
    {
        if (isProductDetailsModeEnabled)
        {
            if(productDetails != null)
            {
                return productDetails.getTitle();
            }
        }
        else
        {
            if (skuDetails != null)
            {
                return skuDetails.getTitle();
            }
        }
        return "";
    };

    public final String getDescription()
    {
        if (isProductDetailsModeEnabled)
        {
            if(productDetails != null)
            {
                return productDetails.getDescription();
            }
        }
        else
        {
            if (skuDetails != null)
            {
                return skuDetails.getDescription();
            }
        }
        return "";
    };
}
