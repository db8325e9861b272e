package com.solrerix.sdkzy

/** The analytics hook a host may hand to QCQSDK.analytics. */
interface QCQAnalytics
