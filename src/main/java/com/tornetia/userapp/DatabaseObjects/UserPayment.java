package com.tornetia.userapp.DatabaseObjects;

import com.tornetia.userapp.R;

/**
 * A card on the user's account: the server's id, the Stripe token or card id, last four digits,
 * expiry, brand and status (0 is valid).
 */
public class UserPayment {
    private int id;
    private String stripeToken;
    private int lastFour;
    private int expMonth;
    private int expYear;
    private String brandingString;
    private long phone;
    private int status;

    public UserPayment(int id, String stripeToken, int lastFour, int expMonth, int expYear,
                       String brandingString, long phone, int status) {
        this.id = id;
        this.stripeToken = stripeToken;
        this.lastFour = lastFour;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.brandingString = brandingString;
        this.phone = phone;
        this.status = status;
    }

    /**
     * The drawable for the card's brand, as Stripe names it; any other brand gets the plain card.
     */
    public int getCardIcon() {
        String brand = brandingString == null ? "" : brandingString.toLowerCase();
        switch (brand) {
            case "visa":
                return R.drawable.card_visa;
            case "mastercard":
                return R.drawable.card_mastercard;
            case "american express":
                return R.drawable.card_amex;
            default:
                return R.drawable.card_generic;
        }
    }

    public int getId() {
        return id;
    }

    public String getStripeToken() {
        return stripeToken;
    }

    public int getLastFour() {
        return lastFour;
    }

    public int getExpMonth() {
        return expMonth;
    }

    public int getExpYear() {
        return expYear;
    }

    public String getBrandingString() {
        return brandingString;
    }

    public int getStatus() {
        return status;
    }
}
