/*
 * Keeps the password of the last email login in the SDK's preferences, beside its account.
 */
package com.solrerix.sdkzy

import android.content.SharedPreferences

internal class QCQCredentialStore(private val prefs: SharedPreferences) {
    fun save(password: String) {
        prefs.edit().putString("password", password).apply()
    }

    fun load(): String = prefs.getString("password", "") ?: ""
}
