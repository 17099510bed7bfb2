package com.example.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.telecom.TelecomManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.UserProfile
import com.example.data.repository.UserProfileRepository
import com.example.data.web.VerificationCalls
import com.example.data.web.WebApi
import com.example.ui.components.VerifyState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CallViewModel(application: Application) : AndroidViewModel(application) {

    private val userProfileRepository = UserProfileRepository(application)
    private val webApi = WebApi(application, userProfileRepository)

    private val userProfile: StateFlow<UserProfile> = userProfileRepository.userProfile
    private val _statusMessage = MutableStateFlow("")
    private val _verifyInfo = MutableStateFlow<WebApi.VerifyInfo?>(null)
    private val _verifyState = MutableStateFlow<VerifyState>(VerifyState.Idle)

    // Set once the user chooses to verify the mobile number later.
    private val _verifyLater = MutableStateFlow(false)
    val verifyLater: StateFlow<Boolean> = _verifyLater.asStateFlow()

    // Whether the mobile-verification screen is open.
    private val _verifyOpen = MutableStateFlow(false)

    private var verifyJob: Job? = null

    /**
     * Align the local profile with the server's contacts, and push back this
     * phone's valid mobile and secondary email when the server has none.
     */
    private fun matchProfileToServer(server: WebApi.VerifyInfo) {
        var local = userProfile.value
        if (!server.email.isBlank() && !server.email.equals(local.primaryEmail, ignoreCase = true)) {
            userProfileRepository.saveProfile(userProfile.value.copy(primaryEmail = server.email))
        }
        // The local mobile is offered to the server only when the server has none and it passes
        // isValidMobileNumber; the secondary email likewise only when the server's is blank.
        val knownMobile = local.mobileNumber.takeIf { server.mobile.isBlank() && isValidMobileNumber(it) }
        val knownSecondary = local.secondaryEmail.takeIf { server.email2.isBlank() && it.isNotBlank() }
        // Adopt the server's secondary email locally when this phone has none.
        if (server.email2.isNotBlank() && local.secondaryEmail.isBlank()) {
            userProfileRepository.saveProfile(userProfile.value.copy(secondaryEmail = server.email2))
        }
        // Nothing is sent when neither value qualifies. A Failure leaves _verifyInfo unchanged.
        if (knownMobile != null || knownSecondary != null) {
            val result = webApi.saveProfile(mobile = knownMobile, email2 = knownSecondary)
            if (result is WebApi.Result.Success) {
                _verifyInfo.value = result.value
            }
        }
    }

    // Accepts 10 digits, optionally prefixed with the 91 country code.
    private fun isValidMobileNumber(raw: String): Boolean {
        var digits = raw.filter { it.isDigit() }
        // Example: "+91 98765 43210" has 12 digits starting with 91, so it trims to 10 and passes.
        // A leading 0 gives 11 digits and fails.
        if (digits.length == 12 && digits.startsWith("91")) {
            digits = digits.drop(2)
        }
        return digits.length == 10
    }

    fun updateProfileField(
        profile: UserProfile,
        name: String? = null,
        mobile: String? = null,
        email2: String? = null,
    ) {
        // The profile is always saved locally first. The web call runs only when at least one of
        // name, mobile or email2 is non-null.
        userProfileRepository.saveProfile(profile)
        if (name == null && mobile == null && email2 == null) {
            _statusMessage.value = "Saved"
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            val result = webApi.saveProfile(name, mobile, email2)
            withContext(Dispatchers.Main) {
                when (result) {
                    is WebApi.Result.Success -> {
                        _verifyInfo.value = result.value
                        _statusMessage.value = if (name != null) "Your name was saved" else "Saved"
                    }
                    is WebApi.Result.Failure ->
                        _statusMessage.value = result.message ?: "Could not save your name right now"
                }
            }
        }
    }

    fun sendEmailVerification(which: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = webApi.sendEmailVerification(which)
            withContext(Dispatchers.Main) {
                when (result) {
                    is WebApi.Result.Success -> {
                        _verifyInfo.value = result.value
                        _statusMessage.value = "Verification email sent"
                    }
                    is WebApi.Result.Failure ->
                        _statusMessage.value = result.message ?: "Could not send the verification email"
                }
            }
        }
    }

    /** Open the mobile-verification screen. */
    fun openMobileVerification() {
        // Resetting to Idle keeps a Failed or Verified result from an earlier run off the reopened
        // screen.
        _verifyState.value = VerifyState.Idle
        _verifyOpen.value = true
    }

    fun verifyLater() {
        _verifyLater.value = true
        _verifyOpen.value = false
        verifyJob?.cancel()
        _verifyState.value = VerifyState.Idle
    }

    fun finishVerification() {
        // When no verify info is loaded yet, this leaves it null.
        _verifyInfo.value = _verifyInfo.value?.copy(mobileVerified = true, pending = false)
        _verifyState.value = VerifyState.Idle
        _verifyOpen.value = false
    }

    /**
     * Run the missed-call verification: call the verification number, hang up
     * after 5s where allowed, then poll the server until it reports the mobile
     * as verified or 10 minutes pass.
     */
    fun startMissedCallVerification() {
        // Cancelling any earlier run first keeps only one call-and-poll loop updating the verify
        // state at a time.
        verifyJob?.cancel()
        verifyJob = viewModelScope.launch {
            val app = getApplication<Application>()
            _verifyState.value = VerifyState.Calling

            // 1. Get the verification number and this phone's mobile from the web.
            val start = withContext(Dispatchers.IO) { webApi.startVerificationCall() }
            // A Failure, or a Success with a blank verifyNumber, ends the run as Failed; the
            // server's message is shown when there is one.
            val info = (start as? WebApi.Result.Success)?.value
            if (info == null || info.verifyNumber.isBlank()) {
                _verifyState.value = VerifyState.Failed(
                    (start as? WebApi.Result.Failure)?.message
                        ?: "Verification is not set up yet. Ask your admin.",
                )
                return@launch
            }
            // When the server already reports the mobile as verified, no call is placed and no
            // attempt is recorded.
            if (info.verified) {   // already verified - nothing to do
                _verifyInfo.value = info
                _verifyState.value = VerifyState.Verified
                return@launch
            }

            // 2. Record the attempt, then start the call.
            VerificationCalls.recordAttempt(app, info.verifyNumber)
            // ACTION_CALL can throw without the call permission or a handling activity; any throw
            // is reported as a failed dial rather than crashing.
            val dialed = runCatching {
                app.startActivity(
                    Intent(Intent.ACTION_CALL, Uri.parse("tel:${info.verifyNumber}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }.isSuccess
            if (!dialed) {
                _verifyState.value = VerifyState.Failed(
                    "Could not start the call. Allow CallAssist to make phone calls and try again.",
                )
                return@launch
            }

            // 3. Wait 5s, then hang up locally if the permission allows it.
            delay(5000)
            // endCall is only attempted on API 28+ with ANSWER_PHONE_CALLS granted; any exception
            // counts as not hung up, so hungUp is true only when endCall itself returns true.
            val hungUp = runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                    ContextCompat.checkSelfPermission(app, Manifest.permission.ANSWER_PHONE_CALLS) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    (app.getSystemService(Context.TELECOM_SERVICE) as TelecomManager).endCall()
                } else false
            }.getOrDefault(false)
            pushToWeb()

            // 4. Poll the verification status every 15s for up to 10 minutes.
            val deadline = System.currentTimeMillis() + 600_000L
            while (System.currentTimeMillis() < deadline) {
                val secondsLeft = ((deadline - System.currentTimeMillis()) / 1000).toInt()
                // The second argument is true when the call was not ended here, so the user still
                // has to hang up. On the first pass secondsLeft is about 600.
                _verifyState.value = VerifyState.Checking(secondsLeft, !hungUp)
                val check = withContext(Dispatchers.IO) { webApi.checkVerificationStatus() }
                if (check is WebApi.Result.Success && check.value.verified) {
                    _verifyInfo.value = check.value
                    _verifyState.value = VerifyState.Verified
                    pushToWeb()
                    return@launch
                }
                // At 15s per check, the 600,000 ms deadline allows about 40 status checks. The
                // delay is cancellable, so verifyLater or a restart ends the loop here.
                delay(15_000)
            }
            _verifyState.value = VerifyState.Failed(
                "Not verified. Make sure you call from the SIM with number ${info.mobile}.",
            )
        }
    }
}
