package com.example.data.web

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persists the cloud-mode session (portal base URL + bearer token + identity) and the
 * remembered login.
 *
 * Everything is stored in EncryptedSharedPreferences (Android Keystore backed AES-GCM).
 * Plain prefs are only used as a last resort fallback if the encrypted storage is
 * unavailable on a given device.
 */
class WebSessionStore(context: Context) {
    /**
     * This sits above the property initializers because Kotlin runs init blocks and initializers
     * in source order, so AppHealth.init always runs before the prefs file is opened.
     */
    init {
        AppHealth.init(context)
    }

    private val prefs = openPrefs(context)
    /**
     * Must stay below prefs: load() reads prefs, and moving this line up would read it before it
     * is assigned.
     */
    private val _account = MutableStateFlow(load())
    val account: StateFlow<WebAccount> = _account.asStateFlow()

    /** Default ON: uploads also run on mobile data unless the user opts out. */
    private val _uploadOnMobileData = MutableStateFlow(prefs.getBoolean(KEY_MOBILE_UPLOAD, true))
    val uploadOnMobileData: StateFlow<Boolean> = _uploadOnMobileData.asStateFlow()

    private fun openPrefs(ctx: Context): SharedPreferences {
        val appCtx = ctx.applicationContext
        return try {
            val masterKey = MasterKey.Builder(appCtx)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                appCtx,
                FILE,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Exception) {
            Log.e(TAG, "Encrypted storage unavailable, falling back to plain: ${e.message}", e)
            // A separate file name means anything written to the encrypted file is not read here,
            // so after a fallback the token is blank and the account reads as signed out.
            appCtx.getSharedPreferences("${FILE}_plain", Context.MODE_PRIVATE)
        }
    }

    private fun load(): WebAccount {
        // Self-heal the stored base to the canonical origin and write it back once if it changed.
        val rawBase = prefs.getString(KEY_BASE, "") ?: ""
        val healed = normalizeBaseUrl(rawBase)
        // Writing back only when the value is non-blank and actually changed avoids a prefs write
        // on every launch.
        if (rawBase.isNotBlank() && rawBase != healed) {
            prefs.edit().putString(KEY_BASE, healed).apply()
        }

        // A blank webBase, or one on the managed portal host, is replaced by the canonical portal link;
        // any other (self-hosted) portal url is kept as stored.
        val rawWebBase = prefs.getString(KEY_WEB_BASE, "") ?: ""
        // This is a substring test, so any stored URL containing "portal.example", including the
        // app.* origin itself, maps to DEFAULT_WEB_BASE.
        val webBase = if (rawWebBase.isBlank() || rawWebBase.contains("portal.example", ignoreCase = true)) DEFAULT_WEB_BASE else rawWebBase

        return WebAccount(
            baseUrl = healed.ifBlank { DEFAULT_WEB_BASE },
            token = prefs.getString(KEY_TOKEN, "") ?: "",
            userId = prefs.getInt(KEY_USER_ID, 0),
            userName = prefs.getString(KEY_USER_NAME, "") ?: "",
            userRole = prefs.getString(KEY_USER_ROLE, "") ?: "",
            webBase = webBase,
            mustChangePassword = prefs.getBoolean(KEY_MUST_CHANGE, false),
            maxRecordingMb = prefs.getInt(KEY_MAX_MB, 25),
        )
    }

    fun save(account: WebAccount) {
        // Apply the same canonicalization at write time so the origin/webBase we persist are already
        // normalized (a bare host or app.php-suffixed entry never lands on disk).
        val clean = account.copy(
            baseUrl = normalizeBaseUrl(account.baseUrl),
            webBase = account.webBase.ifBlank { DEFAULT_WEB_BASE },
        )
        prefs.edit()
            .putString(KEY_BASE, clean.baseUrl)
            .putString(KEY_TOKEN, clean.token)
            .putInt(KEY_USER_ID, clean.userId)
            .putString(KEY_USER_NAME, clean.userName)
            .putString(KEY_USER_ROLE, clean.userRole)
            .putString(KEY_WEB_BASE, clean.webBase)
            .putBoolean(KEY_MUST_CHANGE, clean.mustChangePassword)
            .putInt(KEY_MAX_MB, clean.maxRecordingMb)
            .apply()
        // apply() writes asynchronously, so collectors can see the new account before it reaches
        // disk.
        _account.value = clean
    }

    /**
     * Drops the auth token + identity but KEEPS the portal [WebAccount.baseUrl] so the user
     * re-authenticates against the SAME host.
     */
    fun clearToken() {
        val base = _account.value.baseUrl
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_USER_NAME)
            .remove(KEY_USER_ROLE)
            .remove(KEY_WEB_BASE)
            .remove(KEY_MUST_CHANGE)
            .apply()
        // Every other field goes back to its default. The saved login, auto sign-in and
        // mobile-data setting are not touched.
        _account.value = WebAccount(baseUrl = base)
    }

    /** The remembered login for the "Remember me" (auto sign-in) feature, or null if none saved. */
    fun savedLogin(): SavedLogin? {
        val email = prefs.getString(KEY_SAVED_EMAIL, "") ?: ""
        val password = prefs.getString(KEY_SAVED_PASSWORD, "") ?: ""
        // The email must be non-blank, but the password only non-empty, so a whitespace-only
        // password still counts as saved.
        return if (email.isNotBlank() && password.isNotEmpty()) SavedLogin(email, password) else null
    }

    /** Just the last signed-in email, for prefilling the login field (even when the password was NOT remembered). */
    fun lastEmail(): String = prefs.getString(KEY_SAVED_EMAIL, "") ?: ""

    /** Whether the app should try a one-shot silent sign-in from the saved login on launch. */
    val autoSignIn: Boolean get() = prefs.getBoolean(KEY_AUTO_SIGN_IN, false) && savedLogin() != null

    /** Backlog boundary for the cloud-analysis queue; empty = not yet set. */
    var analysedSince: String
        get() = prefs.getString(KEY_ANALYSED_SINCE, "") ?: ""
        set(value) { prefs.edit().putString(KEY_ANALYSED_SINCE, value).apply() }

    fun setUploadOnMobileData(allowed: Boolean) {
        prefs.edit().putBoolean(KEY_MOBILE_UPLOAD, allowed).apply()
        _uploadOnMobileData.value = allowed
    }

    /** Clears only the change-password reminder flag (the user dismissed it); the token stays. */
    fun dismissPasswordNotice() {
        prefs.edit().putBoolean(KEY_MUST_CHANGE, false).apply()
        _account.value = _account.value.copy(mustChangePassword = false)
    }

    /** Remembered email + password (distinct from the session token — that's what auto sign-in exchanges). */
    data class SavedLogin(val email: String, val password: String)

    /** Opt in/out of auto sign-in. */
    fun setAutoSignIn(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_SIGN_IN, enabled).apply()
    }

    /**
     * Persists the login credentials. The email is ALWAYS saved so the login field prefills next
     * time (like any login); the password is saved only when [rememberPassword] is true.
     */
    fun rememberLogin(email: String, password: String, rememberPassword: Boolean) {
        // The email is trimmed, while the password is stored exactly as given.
        val e = prefs.edit().putString(KEY_SAVED_EMAIL, email.trim())
        if (rememberPassword) e.putString(KEY_SAVED_PASSWORD, password) else e.remove(KEY_SAVED_PASSWORD)
        // Auto sign-in follows rememberPassword, so not remembering the password also turns auto
        // sign-in off.
        e.putBoolean(KEY_AUTO_SIGN_IN, rememberPassword).apply()
    }

    companion object {
        private const val TAG = "WebSession"
        private const val FILE = "callassist_web_session"
        private const val KEY_BASE = "web_base_url"
        private const val KEY_TOKEN = "web_token"
        private const val KEY_USER_ID = "web_user_id"
        private const val KEY_USER_NAME = "web_user_name"
        private const val KEY_USER_ROLE = "web_user_role"
        private const val KEY_WEB_BASE = "web_web_base"
        private const val KEY_MOBILE_UPLOAD = "web_upload_on_mobile_data"
        private const val KEY_MUST_CHANGE = "web_must_change_password"
        private const val KEY_MAX_MB = "web_max_recording_mb"
        private const val KEY_SAVED_EMAIL = "web_saved_email"
        private const val KEY_SAVED_PASSWORD = "web_saved_password" // same encrypted file as the token
        private const val KEY_AUTO_SIGN_IN = "web_auto_sign_in"
        private const val KEY_ANALYSED_SINCE = "web_analysed_since"
        private const val DEFAULT_WEB_BASE = "https://app.portal.example/"
        private const val DEFAULT_BASE = "https://app.portal.example/"

        /**
         * Canonicalize a portal URL to the bare ORIGIN: no app.php path, trailing slash.
         * Used BOTH when saving and when reading back, so a saved URL with an "/api/app.php"
         * suffix self-repairs, while entries not on the managed host (e.g. a self-hosted portal)
         * pass through apart from scheme/trailing-slash/path normalization.
         */
        fun normalizeBaseUrl(raw: String): String {
            var url = raw.trim()
            // Blank input yields "", so a caller's ifBlank default still takes effect.
            if (url.isEmpty()) return ""
            // Any scheme already present (http OR https) is honoured as-is; a bare host gets https://.
            if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) {
                url = "https://$url"
            }
            url = url.removeSuffix("/")
            for (suffix in listOf("/api/app.php", "/app.php")) {
                if (url.endsWith(suffix, ignoreCase = true)) url = url.dropLast(suffix.length)
            }
            url = url.removeSuffix("/") + "/"
            // Any managed-portal host other than the app.* origin is rewritten to the canonical origin.
            if (url.contains("portal.example", ignoreCase = true) &&
                !url.contains("app.portal.example", ignoreCase = true)
            ) return DEFAULT_BASE
            return url
        }
    }
}
