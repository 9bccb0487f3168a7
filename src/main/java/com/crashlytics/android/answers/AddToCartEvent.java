package com.crashlytics.android.answers;

import java.math.BigDecimal;

public class AddToCartEvent
        extends PredefinedEvent<AddToCartEvent>
{
    /**
     * A fixed scale of one million as a BigDecimal, shared as a static constant.
     */
    static final BigDecimal a = BigDecimal.valueOf(1000000L);

    @Override
    String a()
    {
        return "addToCart";
    }
}
