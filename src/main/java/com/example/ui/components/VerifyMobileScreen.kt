/*
 * Renders the mobile verification screen purely from the VerifyState value it receives, holding no
 * state of its own, so the caller must supply a new state to move the screen forward. The icon,
 * title and number stay on screen in every state. A `when` on the state then picks the body. Every
 * user action goes back out through the three callbacks, and onVerify serves both the first
 * attempt and the retry. "Verify later" stays available until the state is Verified.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PhoneCallback
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.WebHot
import com.example.ui.theme.WebOk

/**
 * Mobile verification via missed call.
 *
 * States: Idle (call instruction + verify button) -> Calling (placing the
 * call) -> Checking (hang-up notice + countdown) -> Verified (green) or
 * Failed (red with a "Try again" button). No SMS anywhere.
 */
@Composable
fun VerifyMobileScreen(
    mobile: String,
    state: VerifyState,
    onVerify: () -> Unit,
    onContinue: () -> Unit,
    onLater: () -> Unit,
) {
    // Fills the screen with the theme background and centres the column inside the 24 dp padding.
    Box(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The test tag lets UI tests find the screen, and spacedBy puts an even 14 dp gap between
        // every child, including those added by the `when` branches.
        Column(
            Modifier.fillMaxWidth().testTag("verify_mobile_screen"),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Only the Verified state switches the icon to the check mark with the WebOk tint. The
            // null contentDescription makes screen readers skip the icon, leaving the title text
            // to carry the meaning.
            Icon(
                if (state is VerifyState.Verified) Icons.Default.CheckCircle else Icons.Default.PhoneCallback,
                contentDescription = null,
                modifier = Modifier.size(56.dp),
                tint = if (state is VerifyState.Verified) WebOk else MaterialTheme.colorScheme.primary,
            )
            Text(
                "Verify your mobile number",
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center,
            )
            // The number is shown exactly as passed in, with no formatting applied here.
            Text(mobile, fontSize = 22.sp, fontWeight = FontWeight.Bold)

            // Idle, Calling and Verified are matched by equality, while Checking and Failed are
            // matched by type so their fields can be read.
            when (state) {
                VerifyState.Idle -> {
                    Text(
                        "Free - no SMS. The app rings our verification phone for about 5 seconds " +
                            "from this phone's SIM, then hangs up. Make sure you call from the SIM " +
                            "with this number.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                    // Starts the flow through onVerify, and its test tag keeps it distinct from
                    // the retry button.
                    Button(
                        onClick = onVerify,
                        modifier = Modifier.fillMaxWidth().height(50.dp).testTag("verify_by_missed_call"),
                    ) { Text("Call to verify") }
                }
                // No button is offered while the call is placed, so "Verify later" below is the
                // only action.
                VerifyState.Calling -> {
                    CircularProgressIndicator()
                    Text("Calling the verification phone…", fontSize = 15.sp)
                }
                is VerifyState.Checking -> {
                    CircularProgressIndicator()
                    // hangUpYourself only changes the wording; the progress indicator stays the
                    // same either way.
                    Text(
                        if (state.hangUpYourself) "Hang up now if the call is still ringing. Checking…"
                        else "Checking…",
                        fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                    // Adding 59 before dividing rounds up to whole minutes: 61 s gives 120 / 60 =
                    // 2, 60 s gives 1, 1 s gives 1 and 0 s gives 0.
                    Text(
                        "This usually takes under a minute. Up to ${(state.secondsLeft + 59) / 60} min left.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
                    )
                }
                VerifyState.Verified -> {
                    Text("Verified ✓", color = WebOk, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    // Continue is offered only in this branch, so onContinue can fire only after
                    // verification.
                    Button(onClick = onContinue, modifier = Modifier.fillMaxWidth().height(48.dp)) {
                        Text("Continue")
                    }
                }
                is VerifyState.Failed -> {
                    // The failure message is shown verbatim in WebHot.
                    Text(
                        state.message, color = WebHot, fontSize = 14.sp, textAlign = TextAlign.Center,
                    )
                    // The retry calls the same onVerify as the first attempt, so the caller
                    // restarts the same flow.
                    Button(
                        onClick = onVerify,
                        modifier = Modifier.fillMaxWidth().height(48.dp).testTag("verify_try_again"),
                    ) { Text("Try again") }
                }
            }

            // Once the state is Verified this button is hidden, leaving Continue as the only way
            // on.
            if (state !is VerifyState.Verified) {
                Spacer(Modifier.height(4.dp))
                TextButton(onClick = onLater) { Text("Verify later", fontSize = 13.sp) }
            }
        }
    }
}
