/*
 * Lists the payment methods, each with a display title and a paymentType string. fromEnabledMethod
 * maps server method keys to entries. CREDIT_CARD and WEB share the paymentType "Web", so
 * paymentType alone cannot tell them apart, and WEB is never returned by fromEnabledMethod.
 */
package com.solrerix.sdkzy;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum QCQSelfOpPaymentMethod {
    ALIPAY("支付宝", "Alipay"),
    WECHAT("微信支付", "Weixin"),
    PAYPAL("PayPal", "Paypal"),
    CREDIT_CARD("信用卡", "Web"),
    HCOIN("平台币", "HCoin"),
    WEB("网页收银台", "Web");

    /**
     * Built once from values() and exposed through getEntries.
     */
    private static final EnumEntries<QCQSelfOpPaymentMethod> entries = EnumEntriesKt.enumEntries(values());
    @NotNull public static final Companion Companion = new Companion(null);
    private final String paymentType;
    private final String title;

    QCQSelfOpPaymentMethod(String title, String paymentType) {
        this.title = title;
        this.paymentType = paymentType;
    }

    @Nullable public static final QCQSelfOpPaymentMethod fromEnabledMethod(@NotNull String value) {
        return Companion.fromEnabledMethod(value);
    }

    @NotNull public static EnumEntries<QCQSelfOpPaymentMethod> getEntries() {
        return entries;
    }

    @NotNull public final String getPaymentType() {
        return this.paymentType;
    }

    @NotNull public final String getTitle() {
        return this.title;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }

        @Nullable
        public final QCQSelfOpPaymentMethod fromEnabledMethod(@NotNull String value) {
            Intrinsics.checkNotNullParameter(value, "value");
            // Matching is exact and case-sensitive: "moneris" gives CREDIT_CARD, but "Moneris" or
            // any unlisted key gives null, which callers must be ready to skip.
            switch (value) {
                case "ott_weixin": return WECHAT;
                case "paypal": return PAYPAL;
                case "hcoin": return HCOIN;
                case "ott_alipay": return ALIPAY;
                case "moneris": return CREDIT_CARD;
                default: return null;
            }
        }
    }
}
