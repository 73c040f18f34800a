/*
 * A fixed-size list of three subscription product ids, ordered from shortest to longest period.
 */
package billing;

import java.util.Arrays;
import java.util.List;

/** The product ids of the subscriptions the plans screen asks the store for: one a period (P1M, P6M, P1Y). */
public class SubscriptionSkus {

    public static final List<String> SKUs = Arrays.asList(
            "subscription_1_month",
            "subscription_6_months",
            "subscription_1_year");
}
