package com.solrerix.sdkzy

/** The account of a session: the server's user id and the user name it reported. */
data class QCQUser(val userId: String, val username: String)
