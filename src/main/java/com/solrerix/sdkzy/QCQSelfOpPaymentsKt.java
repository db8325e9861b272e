/*
 * Two string helpers for self-operated payments: a filter that decides whether a web payment type
 * is allowed, and an amount formatter.
 */
package com.solrerix.sdkzy;

import java.util.Locale;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class QCQSelfOpPaymentsKt {
    public static final boolean allowedWebPaymentType(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        // The value is trimmed and lower-cased with Locale.ROOT, so " GooglePlay " becomes
        // "googleplay" and is rejected by the set.
        String lowerCase = StringsKt.trim(value).toString().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        // The result is false for an empty value, for any "alp_" prefix, and for the listed names.
        // "alphapay" has no "alp_" prefix, so only the set rejects it.
        return lowerCase.length() > 0 && !StringsKt.startsWith(lowerCase, "alp_", false) && !SetsKt.setOf(new String[]{"google", "googleplay", "alphapay", "union", "unionpay"}).contains(lowerCase);
    }

    public static final String formatAmount(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        // The value is parsed as a double and printed with two decimals in US format, so "12.5"
        // gives "12.50", "1234567.89" keeps its cents and the decimal point is never a comma. Text
        // that is not a number throws NumberFormatException.
        String fmt = String.format(Locale.US, "%.2f", Double.parseDouble(value));
        Intrinsics.checkNotNullExpressionValue(fmt, "format(...)");
        return fmt;
    }
}
