package com.solrerix.sdkzy

/** One login: the user, the token sent with each payment request and whether it was the first login. */
data class QCQSession(val user: QCQUser, val accessToken: String, val firstLogin: Boolean)
