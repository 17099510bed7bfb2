package com.example.data.web

/**
 * Cloud (web) account mode.
 *
 * The account is signed in when both [token] and [baseUrl] are non-blank.
 *
 * [baseUrl] is always the portal ORIGIN (e.g. `https://app.portal.example/`) —
 * the `/api/app.php` suffix is appended by the client.
 */
data class WebAccount(
    val baseUrl: String = "",
    val token: String = "",
    val userId: Int = 0,
    val userName: String = "",
    val userRole: String = "",
    val webBase: String = "",
    // set when the server asks for a password change; the reminder stays until dismissed.
    val mustChangePassword: Boolean = false,
    // server-advertised recording cap in MB.
    val maxRecordingMb: Int = 25,
) {
    /**
     * Whitespace-only values count as blank, so a token of spaces still reads as signed out;
     * userId plays no part.
     */
    val isSignedIn: Boolean get() = baseUrl.isNotBlank() && token.isNotBlank()
}
