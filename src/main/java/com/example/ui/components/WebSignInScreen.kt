/*
 * Shows one of three forms picked by a local mode: sign in, create an account, or reset a
 * password. Every field lives in this composable's state and is sent only when the main button is
 * pressed, through the callback that matches the mode. Switching forms keeps the typed fields,
 * drops the sent-code notice and asks the caller to clear its messages. A reset takes two presses:
 * the first sends a code and, once the server answers, reveals the code and new-password fields;
 * the second resets and, on success, returns to sign in with the password cleared.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.WebHot
import com.example.ui.theme.WebOk

/** Which form the sign-in screen shows. */
private enum class SignInMode { SIGN_IN, REGISTER, FORGOT }

/**
 * The signed-out screen: sign in to the portal at a server address, create an account, or reset a
 * forgotten password with an emailed code. [error] and [testResult] come from the caller, which
 * clears them through [onClearMessages] when the form changes; [busy] disables the buttons while a
 * request runs. The sign-up and forgot-password pages of the portal open through [onOpenSignUp]
 * and [onOpenForgot].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WebSignInScreen(
    baseUrl: String,
    busy: Boolean,
    error: String?,
    testResult: String?,
    onConnect: (server: String, email: String, password: String, remember: Boolean) -> Unit,
    rememberedEmail: String,
    rememberedPassword: String,
    onTest: (server: String) -> Unit,
    onRegister: (server: String, name: String, company: String, mobile: String, email: String, password: String) -> Unit,
    onSendOtp: (server: String, email: String, onResult: (String?) -> Unit) -> Unit,
    onResetPassword: (server: String, email: String, otp: String, newPassword: String, onResult: (Boolean) -> Unit) -> Unit,
    onClearMessages: () -> Unit,
    onOpenSignUp: () -> Unit,
    onOpenForgot: () -> Unit,
) {
    // Starts on sign in each time the screen enters composition.
    var mode by remember { mutableStateOf(SignInMode.SIGN_IN) }
    // Server, email and password start from the caller's values and are then local only; later
    // changes to those parameters do not reach these fields.
    var server by remember { mutableStateOf(baseUrl) }
    var email by remember { mutableStateOf(rememberedEmail) }
    var password by remember { mutableStateOf(rememberedPassword) }
    // A saved password means the user asked to be remembered last time.
    var rememberMe by remember { mutableStateOf(rememberedPassword.isNotEmpty() || rememberedEmail.isBlank()) }
    // The registration fields start empty and keep their text across form switches.
    var name by remember { mutableStateOf("") }
    var company by remember { mutableStateOf("") }
    var mobile by remember { mutableStateOf("") }
    // otp and newPassword are used only on the reset form.
    var otp by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    // The server's answer to "send code" (the code itself when the server shows it); null until sent.
    var otpNotice by remember { mutableStateOf<String?>(null) }
    // Every form switch goes through this, so a code notice never carries into a new visit to the
    // reset form and the caller's old messages are cleared.
    val switchTo = { next: SignInMode -> mode = next; otpNotice = null; onClearMessages() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
            .testTag("web_sign_in_screen"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            when (mode) {
                SignInMode.SIGN_IN -> "Sign in to CallAssist"
                SignInMode.REGISTER -> "Create your account"
                SignInMode.FORGOT -> "Reset your password"
            },
            style = MaterialTheme.typography.headlineSmall,
        )
        // The server field is on every form and goes with every request, Test server included.
        Field("Server address", server, { server = it }, "signin_server", KeyboardType.Uri)
        // Registration adds its three fields above the shared email field.
        if (mode == SignInMode.REGISTER) {
            Field("Your name", name, { name = it }, "signin_name")
            Field("Company", company, { company = it }, "signin_company")
            Field("Mobile number", mobile, { mobile = it }, "signin_mobile", KeyboardType.Phone)
        }
        Field("Email", email, { email = it }, "signin_email", KeyboardType.Email)
        when (mode) {
            SignInMode.SIGN_IN -> {
                // Only the sign-in form offers Remember me; its value goes to onConnect as the
                // fourth argument.
                Field("Password", password, { password = it }, "signin_password", KeyboardType.Password)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = rememberMe, onCheckedChange = { rememberMe = it })
                    Text("Remember me on this phone", fontSize = 14.sp)
                }
            }
            // Registration edits the same password state as sign in, so text typed on one form
            // shows on the other.
            SignInMode.REGISTER -> Field("Password", password, { password = it }, "signin_password", KeyboardType.Password)
            // The code and new password are asked for once the code has been sent.
            SignInMode.FORGOT -> if (otpNotice != null) {
                Text(otpNotice!!, color = WebOk, fontSize = 13.sp)
                // A number keyboard for the code; the new-password field is masked through Field.
                Field("Code from the email", otp, { otp = it }, "signin_otp", KeyboardType.Number)
                Field("New password", newPassword, { newPassword = it }, "signin_new_password", KeyboardType.Password)
            }
        }

        // Both messages come from the caller; an error shows in the warning colour above the
        // button.
        error?.let { Text(it, color = WebHot, fontSize = 13.sp, modifier = Modifier.testTag("signin_error")) }
        testResult?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }

        Button(
            onClick = {
                when (mode) {
                    // Sign in sends the remember choice along; what gets stored is left to
                    // onConnect.
                    SignInMode.SIGN_IN -> onConnect(server, email, password, rememberMe)
                    SignInMode.REGISTER -> onRegister(server, name, company, mobile, email, password)
                    SignInMode.FORGOT -> if (otpNotice == null) {
                        // A null answer leaves otpNotice null, so the form stays on Send code; any
                        // non-null answer reveals the code and new-password fields.
                        onSendOtp(server, email) { answer -> if (answer != null) otpNotice = answer }
                    } else {
                        // On success the password is cleared before switching, so the sign-in form
                        // does not show the old one; on failure nothing changes here.
                        onResetPassword(server, email, otp, newPassword) { done ->
                            if (done) { password = ""; switchTo(SignInMode.SIGN_IN) }
                        }
                    }
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().height(48.dp).testTag("signin_submit"),
        ) {
            // While busy the button is disabled and shows a spinner in place of its label.
            if (busy) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            else Text(
                when (mode) {
                    SignInMode.SIGN_IN -> "Sign in"
                    SignInMode.REGISTER -> "Create account"
                    // This label uses the same otpNotice test as the onClick, so the label and the
                    // action always agree.
                    SignInMode.FORGOT -> if (otpNotice == null) "Send code" else "Reset password"
                }
            )
        }

        // Each form links to the other two plus Test server; only Test server is disabled while
        // busy.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            if (mode != SignInMode.SIGN_IN) TextButton(onClick = { switchTo(SignInMode.SIGN_IN) }) { Text("Sign in") }
            if (mode != SignInMode.REGISTER) TextButton(onClick = { switchTo(SignInMode.REGISTER) }) { Text("Create account") }
            if (mode != SignInMode.FORGOT) TextButton(onClick = { switchTo(SignInMode.FORGOT) }) { Text("Forgot password?") }
            TextButton(onClick = { onTest(server) }, enabled = !busy) { Text("Test server") }
        }
        // The same steps on the portal's own pages, inside the app.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // These only call the caller's callbacks; the entered server and email are not passed
            // on.
            TextButton(onClick = onOpenSignUp) { Text("Sign up on the web", fontSize = 12.sp) }
            TextButton(onClick = onOpenForgot) { Text("Reset on the web", fontSize = 12.sp) }
        }
    }
}

/** One labelled single-line field; a password keyboard also hides the text. */
@Composable
private fun Field(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    testTag: String,
    keyboard: KeyboardType = KeyboardType.Text,
) {
    // A Password keyboard type both picks the keyboard and turns on masking; every other type
    // shows the text as typed.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        visualTransformation = if (keyboard == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth().testTag(testTag),
    )
}
