// Stand-in for the Play billing client's ProductDetails: a product of the store's catalogue, as
// the store's console would enter it. The one-letter accessors are the values BillingMapper
// writes: a() description, b() title, c() one-time offer, d() id, e() type, f() subscription
// offers.
package com.android.billingclient.api;

import java.util.List;

public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    private final OneTimePurchaseOfferDetails oneTimeOffer;
    private final List<SubscriptionOfferDetails> subscriptionOffers;

    public ProductDetails(String productId, String productType, String title, String description,
            OneTimePurchaseOfferDetails oneTimeOffer,
            List<SubscriptionOfferDetails> subscriptionOffers) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.description = description;
        this.oneTimeOffer = oneTimeOffer;
        this.subscriptionOffers = subscriptionOffers;
    }

    public String getProductId() {
        return productId;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOffers;
    }

    public String a() {
        return description;
    }

    public String b() {
        return title;
    }

    public OneTimePurchaseOfferDetails c() {
        return oneTimeOffer;
    }

    public String d() {
        return productId;
    }

    public String e() {
        return productType;
    }

    public List<SubscriptionOfferDetails> f() {
        return subscriptionOffers;
    }

    /** a() formatted price, b() price in micros, c() currency code. */
    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String currencyCode;

        public OneTimePurchaseOfferDetails(
                String formattedPrice, long priceAmountMicros, String currencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.currencyCode = currencyCode;
        }

        public String a() {
            return formattedPrice;
        }

        public long b() {
            return priceAmountMicros;
        }

        public String c() {
            return currencyCode;
        }
    }

    /** a() plan id, b() offer id, c() tags, d() offer token, e() pricing phases. */
    public static final class SubscriptionOfferDetails {
        private final String basePlanId;
        private final String offerId;
        private final List<String> offerTags;
        private final String offerToken;
        private final PricingPhases pricingPhases;

        public SubscriptionOfferDetails(String basePlanId, String offerId, List<String> offerTags,
                String offerToken, List<PricingPhase> pricingPhases) {
            this.basePlanId = basePlanId;
            this.offerId = offerId;
            this.offerTags = offerTags;
            this.offerToken = offerToken;
            this.pricingPhases = new PricingPhases(pricingPhases);
        }

        public String getOfferId() {
            return offerId;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public String a() {
            return basePlanId;
        }

        public String b() {
            return offerId;
        }

        public List<String> c() {
            return offerTags;
        }

        public String d() {
            return offerToken;
        }

        public PricingPhases e() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> phases;

        PricingPhases(List<PricingPhase> phases) {
            this.phases = phases;
        }

        public List<PricingPhase> a() {
            return phases;
        }
    }

    /**
     * a() billing cycle count, b() ISO-8601 billing period, c() formatted price, d() price in
     * micros, e() currency code, f() recurrence mode.
     */
    public static final class PricingPhase {
        private final String billingPeriod;
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String currencyCode;
        private final int billingCycleCount;
        private final int recurrenceMode;

        public PricingPhase(String billingPeriod, String formattedPrice, long priceAmountMicros,
                String currencyCode, int billingCycleCount, int recurrenceMode) {
            this.billingPeriod = billingPeriod;
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.currencyCode = currencyCode;
            this.billingCycleCount = billingCycleCount;
            this.recurrenceMode = recurrenceMode;
        }

        public int a() {
            return billingCycleCount;
        }

        public String b() {
            return billingPeriod;
        }

        public String c() {
            return formattedPrice;
        }

        public long d() {
            return priceAmountMicros;
        }

        public String e() {
            return currencyCode;
        }

        public int f() {
            return recurrenceMode;
        }
    }
}
