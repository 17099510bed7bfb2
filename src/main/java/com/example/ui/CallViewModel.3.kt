package com.example.ui

import android.app.Application
import android.net.Uri
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.CallRecordEntity
import com.example.data.model.UserProfile
import com.example.data.repository.CallRepository
import com.example.data.repository.UserProfileRepository
import com.example.data.web.WebAccount
import com.example.data.web.WebApi
import com.example.data.web.WebSessionStore
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CallViewModel(application: Application) : AndroidViewModel(application) {

    // ----- App screens -----
    companion object {
        const val SCREEN_WEBVIEW = 7
    }

    private val _currentScreen = MutableStateFlow(0)

    /** Screen to return to when the web page is closed. */
    private var screenBeforeWebView = 0

    private val _statusMessage = MutableStateFlow("")

    private val repository = CallRepository(application)

    private val userProfileRepository = UserProfileRepository(application)

    private val userProfile: StateFlow<UserProfile> = userProfileRepository.profile

    // ----- Phone app's own online account -----
    private val webSession = WebSessionStore(application)

    /** Talks to the online server. */
    private val webApi = WebApi(application)

    /** Result of the latest "Test connection / Sign in" attempt. */
    private val _webTestResult = MutableStateFlow("")

    /** True while a web request runs. */
    private val _isWebBusy = MutableStateFlow(false)

    private fun autoSignInIfRemembered() {
        // Nothing happens when already signed in, auto sign-in is off, or no login was saved.
        if (webSession.account.value.isSignedIn) return
        if (!webSession.autoSignIn) return
        val saved = webSession.savedLogin() ?: return
        signInToWeb(
            webSession.account.value.baseUrl,
            saved.email,
            saved.password,
            rememberPassword = true
        )
    }

    fun resetPassword(serverAddress: String, email: String, otp: String, newPass: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = webApi.resetPassword(serverAddress, email, otp, newPass)
            // Any result other than success, including signed out, reports false; the callback
            // always runs on the main thread.
            when (result) {
                is WebApi.Result.Success -> withContext(Dispatchers.Main) { onResult(true) }
                is WebApi.Result.Failure -> withContext(Dispatchers.Main) { onResult(false) }
                else -> withContext(Dispatchers.Main) { onResult(false) }
            }
        }
    }

    // ----- Online account & whole-call upload -----

    private val _currentWebViewUrl = MutableStateFlow("")
    val currentWebViewUrl: StateFlow<String> = _currentWebViewUrl.asStateFlow()

    /**
     * Shows a web page inside the app; without an address, or with a blank one,
     * the web app's home page is shown.
     */
    fun openWebView(url: String? = null) {
        // A blank address is turned into null here so the elvis falls through to the home page.
        _currentWebViewUrl.value = url?.ifBlank { null } ?: webHomeUrl()
        // Only a screen other than the web view is remembered, so opening a second page while one
        // is shown still lets closing return to the screen before it.
        if (_currentScreen.value != SCREEN_WEBVIEW) screenBeforeWebView = _currentScreen.value
        _currentScreen.value = SCREEN_WEBVIEW
    }

    fun closeWebView() {
        _currentScreen.value = screenBeforeWebView
    }

    /** Where the web app's home page lives. */
    fun webHomeUrl(): String = webSession.account.value.webBase.ifBlank {
        webSession.account.value.baseUrl.ifBlank { "https://app.phonedesk.example/" }
    }

    fun webPageUrl(page: String): String {
        val home = webHomeUrl()
        return (if (home.endsWith("/")) home else "$home/") + page
    }

    /** Fills an empty name from the account, without ever overwriting one the user typed. */
    private fun fillBlankProfileFrom(account: WebAccount) {
        val current = userProfile.value
        val filled = current.copy(userName = current.userName.ifBlank { account.userName })
        // Saving only on change skips a write when a name is already set or the account has none.
        if (filled != current) userProfileRepository.saveProfile(filled)
    }

    fun showMessage(message: String) {
        _statusMessage.value = message
    }

    /** A short, readable name for this phone. */
    private fun deviceLabel(): String {
        val maker = Build.MANUFACTURER.orEmpty()
            .replaceFirstChar { it.uppercase(Locale.ROOT) }
        val model = Build.MODEL.orEmpty()
        // A model that already starts with the maker is used alone, so maker "Xiaomi" and model
        // "Xiaomi 13" give "Xiaomi 13", not "Xiaomi Xiaomi 13".
        val name = if (model.startsWith(maker, ignoreCase = true)) model
        else if (maker.isBlank()) model.ifBlank { "Android phone" }
        else "$maker $model".trim()
        return name.ifBlank { "Android phone" }
    }

    /** Shows a message where the web connection results appear. */
    fun showSignInNotice(message: String) {
        _webTestResult.value = message
    }

    fun savedWebLogin(): WebSessionStore.SavedLogin? = webSession.savedLogin()

    /** The e-mail that was used last. */
    fun savedLoginEmail(): String = webSession.lastEmail()

    fun savedLoginPassword(): String = webSession.savedLogin()?.password.orEmpty()

    fun testWebConnection(serverAddress: String? = null) {
        // A second call while a request runs returns at once; no second request starts.
        if (_isWebBusy.value) return
        _isWebBusy.value = true
        clearWebMessages()
        viewModelScope.launch(Dispatchers.IO) {
            val message = when {
                // Signed in: ping the server with the live session and time the answer.
                webSession.account.value.isSignedIn -> {
                    val started = System.currentTimeMillis()
                    when (val result = webApi.ping()) {
                        is WebApi.Result.Success -> {
                            val ms = System.currentTimeMillis() - started
                            // Below one second the time is shown in ms, otherwise in seconds with
                            // one decimal: 850 gives "850 ms", 2345 gives "2.3 s". Locale.US keeps
                            // the decimal point a dot.
                            val took = if (ms < 1_000L) "$ms ms" else String.format(Locale.US, "%.1f s", ms / 1000.0)
                            "✓ Connected to PhoneDesk server (answered in $took)"
                        }
                        is WebApi.Result.Failure -> result.message
                        is WebApi.Result.SignedOut -> {
                            // The signed-out state is reported on the main thread before the
                            // message is built.
                            withContext(Dispatchers.Main) { reportSignedOut() }
                            "This phone has been signed out. Sign in again."
                        }
                    }
                }
                // Not signed in: check that the address answers.
                else -> {
                    // An address passed in wins over the stored base address.
                    val target = serverAddress ?: webSession.account.value.baseUrl
                    when (val result = webApi.probe(target)) {
                        is WebApi.Result.Success -> "The address answered. Now sign in."
                        is WebApi.Result.Failure -> result.message
                        is WebApi.Result.SignedOut -> "The address answered. Now sign in."
                    }
                }
            }
            withContext(Dispatchers.Main) { applyWebTestResult(message) }
        }
    }

    /** Uploads the saved calls to the web in the background. */
    fun pushToWeb(announce: Boolean = false) {
        // While signed out this returns silently without uploading.
        if (!webSession.account.value.isSignedIn) return
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.pushToWeb(getApplication())
            withContext(Dispatchers.Main) { applyPushOutcome(result, announce) }
        }
    }

    fun setUploadOnMobileData(allowed: Boolean) {
        webSession.setUploadOnMobileData(allowed)
    }

    fun dismissPasswordNotice() {
        webSession.dismissPasswordNotice()
    }

    /** Where this call opens on the web. */
    fun webUrlForCall(call: CallRecordEntity): String {
        // Same fallback order as webHomeUrl: web base, then base address, then the default.
        val web = webSession.account.value.webBase.ifBlank {
            webSession.account.value.baseUrl
        }.ifBlank { "https://app.phonedesk.example/" }
        val base = if (web.endsWith("/")) web else "$web/"
        // The call id is encoded so reserved characters cannot break the query.
        return base + "open.php?c=" + Uri.encode(call.webCallId())
    }
}
