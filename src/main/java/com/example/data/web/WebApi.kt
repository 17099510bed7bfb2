/*
 * Wraps the server's JSON endpoint at api/app.php in blocking OkHttp calls, and each public method
 * builds one request and returns a Result instead of throwing. Token-carrying calls start from
 * authorized, which reads the current account from the session store and returns null when nobody
 * is signed in. Every request then goes through execute and readBody, which parse the reply, clear
 * the token on a signed-out 401, and turn HTTP or network errors into readable Failure messages.
 * login and probe walk a list of candidate addresses made from the user's address plus fixed
 * fallbacks. The session store is shared state: login and register save an account into it, while
 * readBody and logout clear its token.
 */
package com.example.data.web

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Speaks the JSON protocol of CallAssist Web's api/app.php.
 *
 * Signed-in requests carry the token both as `Authorization: Bearer` and as `X-CA-Token`.
 */
class WebApi(private val session: WebSessionStore) {

    /**
     * Every public call returns one of these three outcomes, so callers branch on the type instead
     * of catching exceptions. httpCode stays 0 when no HTTP response was involved, such as a
     * network error or a blank address.
     */
    sealed interface Result<out T> {
        data class Success<T>(val value: T) : Result<T>
        /** The saved token was refused — go back to sign-in. */
        data object SignedOut : Result<Nothing>
        /** [message] is already readable in English and safe to show to the user. */
        data class Failure(val message: String, val httpCode: Int = 0) : Result<Nothing>
    }

    data class LoginResult(val account: WebAccount)

    /**
     * Both fields are read with optString, so a reply that lacks them yields empty strings rather
     * than a Failure.
     */
    data class PingResult(val userName: String, val serverTime: String)

    /**
     * Built by sync from the reply's arrays. Blank ids are dropped, so these lists can be shorter
     * than the batch that was sent.
     */
    data class SyncResult(
        val accepted: List<String>,
        val rejected: Map<String, String>,
        val needRecording: List<String>,
    )

    /** The account's contact details and their verification state. */
    data class VerifyInfo(
        val mobile: String,
        val verified: Boolean,
        val required: Boolean,
        val verifyNumber: String,
        val name: String = "",
        val email: String = "",
        val emailVerified: Boolean = false,
        val email2: String = "",
        val email2Verified: Boolean = false,
        val isVerifyPhone: Boolean = false,
    )

    /** An edit made on the web that should be mirrored locally. */
    data class WebChange(
        val callId: String,
        val analysed: Boolean,
        val summary: String,
        val temperature: String,
        /** True if the temperature was set by hand on the web. */
        val temperatureSetOnWeb: Boolean,
        val tab: String,
        /** True if the tab was set on the web. */
        val tabSetOnWeb: Boolean,
        /** True when the call has a verification on the web. */
        val verification: Boolean = false,
    )

    /**
     * One client is shared by every call, so pooled connections are reused: up to 8 idle
     * connections are kept for 5 minutes. Connecting gives up after 8 seconds, while writes get 60
     * seconds so a large recording upload has time to finish. Every request also passes through
     * Ipv4FirstDns and AppHealth.interceptor.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .connectionPool(ConnectionPool(8, 5, TimeUnit.MINUTES))
        .dns(Ipv4FirstDns)
        .addInterceptor(AppHealth.interceptor)
        .build()

    /**
     * Returns the caller's address first, then the three fixed servers in a set order, skipping
     * any already present. For example, if the given address equals the first fixed server, the
     * result has three entries with that server first. The final distinct is a second guard
     * against repeats.
     */
    private fun buildCandidateUrls(primary: String): List<String> {
        val urls = mutableListOf<String>()
        /**
         * The trailing slash matters because every caller appends api/app.php directly to each
         * entry.
         */
        val cleanPrimary = if (primary.endsWith("/")) primary else "$primary/"
        urls.add(cleanPrimary)
        
        val appServer = "https://app.service.example/"
        if (!urls.contains(appServer)) urls.add(appServer)

        val mainServer = "https://www.service.example/"
        if (!urls.contains(mainServer)) urls.add(mainServer)

        val demoServer = "https://demo.partner.example/app/"
        if (!urls.contains(demoServer)) urls.add(demoServer)

        return urls.distinct()
    }

    /**
     * Sign in with a web email and password, trying the given address first and then the known servers.
     */
    fun login(baseUrl: String, email: String, password: String, deviceLabel: String): Result<LoginResult> {
        // A blank normalized address is rejected before any network call is made.
        val base = WebSessionStore.normalizeBaseUrl(baseUrl)
        if (base.isBlank()) return Result.Failure("Enter the CallAssist Web address first.")

        val urls = buildCandidateUrls(base)
        var lastFailure: Result.Failure? = null
        // Candidates are tried in order, and the first Success returns at once, so later servers
        // are never contacted once one accepts.
        for (url in urls) {
            val body = JSONObject()
                .put("email", email.trim())
                .put("password", password)
                .put("device_label", deviceLabel)

            val request = Request.Builder()
                .url("${url}api/app.php?action=login")
                .post(body.toString().toRequestBody(JSON))
                .build()

            // This block runs only for a 2xx reply whose ok is true. An exception thrown here is
            // caught by readBody and becomes a Failure with the exception's message and status
            // 200, so a missing token ends this attempt and the loop moves on to the next address.
            val result = execute(request) { json ->
                val user = json.optJSONObject("user")
                // The account records the address that answered, not the one typed, so later
                // authorized calls go to the server that accepted the sign-in. web_base falls back
                // to that address when blank, and max_recording_mb defaults to 25, which
                // uploadRecording uses as its size limit.
                val account = WebAccount(
                    baseUrl = url,
                    token = json.optString("token"),
                    userId = user?.optInt("id") ?: 0,
                    userName = user?.optString("name").orEmpty(),
                    userRole = user?.optString("role").orEmpty(),
                    webBase = json.optString("web_base").ifBlank { url },
                    mustChangePassword = json.optBoolean("must_change_password", false),
                    maxRecordingMb = json.optInt("max_recording_mb", 25),
                )
                if (account.token.isBlank()) {
                    throw IOException("The server did not return a sign-in token.")
                }
                // The account is saved only after the token check, so a reply without a token
                // never replaces the stored session.
                session.save(account)
                LoginResult(account)
            }
            if (result is Result.Success) return result
            if (result is Result.SignedOut) return result
            // The cast holds because Result has exactly three variants and the other two have
            // already returned above.
            val failureResult = result as Result.Failure
            // A refused password ends the search; any other failure moves on to the next address.
            if (failureResult.httpCode == HTTP_UNAUTHORIZED || failureResult.message.contains("email or password", ignoreCase = true)) {
                return result
            }
            // Only the latest recoverable failure is kept, so the message returned after the loop
            // comes from the last address tried.
            lastFailure = failureResult
        }

        // No address accepted the credentials: report the last failure.
        return lastFailure ?: Result.Failure("Could not reach the server. Check your internet connection.")
    }

    /** Self sign-up. */
    fun register(
        baseUrl: String, name: String, company: String, mobile: String, email: String, password: String,
    ): Result<LoginResult> {
        // Unlike login, register uses a single address, and a blank one falls back to the first
        // fixed server. There is no retry over other candidates.
        val base = WebSessionStore.normalizeBaseUrl(baseUrl).ifBlank { "https://app.service.example/" }
        val body = JSONObject()
            .put("name", name.trim())
            .put("company", company.trim())
            .put("mobile", mobile.trim())
            .put("email", email.trim())
            .put("password", password)

        val request = Request.Builder()
            .url("${base}api/app.php?action=register")
            .post(body.toString().toRequestBody(JSON))
            .build()

        // The saved account takes its name from the form when the reply's user name is blank, and
        // its role is always user. userId falls back to 1 when the reply has no user object, and
        // the token is stored as the reply gives it.
        return execute(request) { json ->
            val user = json.optJSONObject("user")
            val account = WebAccount(
                baseUrl = base,
                token = json.optString("token"),
                userId = user?.optInt("id") ?: 1,
                userName = user?.optString("name").orEmpty().ifBlank { name },
                userRole = "user",
                webBase = base,
            )
            // As in login, saving happens inside the parse block, so it runs only for a reply that
            // passed readBody's status and ok checks.
            session.save(account)
            LoginResult(account)
        }
    }

    /**
     * [action=send_otp]. Returns the code when the server includes it in its reply,
     * otherwise a confirmation message to show.
     */
    fun sendOtp(baseUrl: String, email: String): Result<String> {
        // The code flow (send_otp, verify_otp, reset_password) carries no token, so these methods
        // build plain requests rather than going through authorized. Each one falls back to the
        // first fixed server when the address is blank.
        val base = WebSessionStore.normalizeBaseUrl(baseUrl).ifBlank { "https://app.service.example/" }
        val body = JSONObject().put("email", email.trim())
        val request = Request.Builder()
            .url("${base}api/app.php?action=send_otp")
            .post(body.toString().toRequestBody(JSON))
            .build()
        // The result is a String either way, so a caller cannot tell a returned code from the
        // confirmation text by type. A reply without otp yields the confirmation text.
        return execute(request) { json ->
            json.optString("otp").ifBlank { "Verification code sent to $email" }
        }
    }

    /** Pre-flight: confirm the code without rotating the password. */
    fun verifyOtp(baseUrl: String, email: String, otp: String): Result<Boolean> {
        val base = WebSessionStore.normalizeBaseUrl(baseUrl).ifBlank { "https://app.service.example/" }
        val body = JSONObject().put("email", email.trim()).put("otp", otp.trim())
        val request = Request.Builder()
            .url("${base}api/app.php?action=verify_otp")
            .post(body.toString().toRequestBody(JSON))
            .build()
        // ok defaults to true here, but readBody has already failed any reply whose ok is not
        // true, so a Success always carries true.
        return execute(request) { it.optBoolean("ok", true) }
    }

    /** [action=reset_password]. */
    fun resetPassword(baseUrl: String, email: String, otp: String, newPassword: String): Result<Boolean> {
        val base = WebSessionStore.normalizeBaseUrl(baseUrl).ifBlank { "https://app.service.example/" }
        val body = JSONObject()
            .put("email", email.trim()).put("otp", otp.trim()).put("new_password", newPassword)
        val request = Request.Builder()
            .url("${base}api/app.php?action=reset_password")
            .post(body.toString().toRequestBody(JSON))
            .build()
        // As in verifyOtp, success always carries true. A refused code arrives as a Failure
        // instead.
        return execute(request) { it.optBoolean("ok", true) }
    }

    /** Confirms the saved account is still valid. */
    fun ping(): Result<PingResult> {
        // authorized returns null when no account is signed in, which becomes a Failure without
        // any network call. Every token-carrying method below uses the same guard.
        val builder = authorized("ping") ?: return Result.Failure("Sign in to CallAssist Web first.")
        val request = builder.get().build()
        // A 401 carrying signed_out true comes back as SignedOut and clears the token, which is
        // how this call reports that the saved account is no longer valid.
        return execute(request) { json ->
            val user = json.optJSONObject("user")
            PingResult(
                userName = user?.optString("name").orEmpty(),
                serverTime = json.optString("server_time"),
            )
        }
    }

    /**
     * Check that [baseUrl], or one of the known servers, is a CallAssist server without signing in.
     */
    fun probe(baseUrl: String): Result<Boolean> {
        // probe calls the client directly instead of using execute, because any JSON object that
        // has an ok key counts as a match. That holds whether ok is true or false and whatever the
        // HTTP status, so even an error reply with ok false is accepted.
        val base = WebSessionStore.normalizeBaseUrl(baseUrl)
        if (base.isBlank()) return Result.Failure("Enter the CallAssist Web address first.")

        val urls = buildCandidateUrls(base)
        // Holds the outcome for the most recent address, overwritten by each failing candidate.
        var lastFailure: Result<Boolean>? = null

        for (url in urls) {
            val request = Request.Builder()
                .url("${url}api/app.php?action=ping")
                .get()
                .build()

            try {
                client.newCall(request).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    // A non-JSON body records a failure, and return@use leaves only the use block.
                    // The loop then continues with the next candidate, and the response is still
                    // closed.
                    val json = try {
                        JSONObject(text)
                    } catch (_: Exception) {
                        lastFailure = Result.Failure(
                            "That address did not return a CallAssist reply. Check the server address.",
                            response.code,
                        )
                        return@use
                    }

                    if (json.has("ok")) {
                        // This non-local return leaves probe directly from inside use, and use
                        // still closes the response on the way out.
                        return Result.Success(true)
                    } else {
                        lastFailure = Result.Failure(
                            "That address answered, but it is not CallAssist Web.",
                            response.code,
                        )
                    }
                }
            } catch (error: IOException) {
                // Network errors are mapped through networkMessage as in execute. probe never
                // clears the session or returns SignedOut.
                lastFailure = Result.Failure(networkMessage(error))
            } catch (error: Exception) {
                lastFailure = Result.Failure(error.message ?: "The address could not be checked.")
            }
        }

        return lastFailure ?: Result.Failure("That address did not return a CallAssist reply. Check the server address.")
    }

    /**
     * Upload a batch of call payloads.
     *
     * `accepted` lists the call ids the server stored, [SyncResult.rejected] maps a call id to the
     * server's reason, and `needRecording` lists the calls whose recording the server still wants.
     */
    fun sync(calls: List<JSONObject>): Result<SyncResult> {
        // An empty batch succeeds without a request. This check runs before the sign-in check.
        if (calls.isEmpty()) return Result.Success(SyncResult(emptyList(), emptyMap(), emptyList()))
        val array = JSONArray()
        calls.forEach { array.put(it) }
        val body = JSONObject().put("calls", array)

        val builder = authorized("sync")
            ?: return Result.Failure("Sign in to CallAssist Web first.")
        val request = builder
            .post(body.toString().toRequestBody(JSON))
            .build()

        // A rejected entry must be an object with a non-blank id; other entries are skipped, and
        // for a duplicate id the last reason wins. accepted and need_recording go through
        // toStringList, so missing arrays become empty lists.
        return execute(request) { json ->
            val rejected = mutableMapOf<String, String>()
            val rejectedArray = json.optJSONArray("rejected")
            if (rejectedArray != null) {
                for (index in 0 until rejectedArray.length()) {
                    val item = rejectedArray.optJSONObject(index) ?: continue
                    val id = item.optString("id")
                    if (id.isNotBlank()) {
                        rejected[id] = item.optString("reason").ifBlank { "The server did not say why." }
                    }
                }
            }
            SyncResult(
                accepted = json.optJSONArray("accepted").toStringList(),
                rejected = rejected,
                needRecording = json.optJSONArray("need_recording").toStringList(),
            )
        }
    }

    /**
     * Every field uses an opt getter with a default, so a missing key gives an empty string or
     * false rather than a parse Failure. The profile, email and verify actions all share this
     * reply shape.
     */
    private fun parseVerify(json: JSONObject): VerifyInfo = VerifyInfo(
        mobile = json.optString("mobile"),
        verified = json.optBoolean("verified"),
        required = json.optBoolean("required"),
        verifyNumber = json.optString("verify_number"),
        name = json.optString("name"),
        email = json.optString("email"),
        emailVerified = json.optBoolean("email_verified"),
        email2 = json.optString("email2"),
        email2Verified = json.optBoolean("email2_verified"),
        isVerifyPhone = json.optBoolean("is_verify_phone"),
    )

    /** [action=profile]. */
    fun profile(): Result<VerifyInfo> {
        val builder = authorized("profile") ?: return Result.Failure("Sign in to CallAssist Web first.")
        return execute(builder.get().build()) { parseVerify(it) }
    }

    /** Saves only the fields that are given. */
    fun saveProfile(name: String? = null, mobile: String? = null, email2: String? = null): Result<VerifyInfo> {
        // A null argument is left out of the body entirely. An empty string is still sent,
        // trimmed, as a value, so passing "" differs from passing null.
        val body = JSONObject()
        if (name != null) body.put("name", name.trim())
        if (mobile != null) body.put("mobile", mobile.trim())
        if (email2 != null) body.put("email2", email2.trim())

        // The same profile action serves both reads and saves; profile sends GET and this method
        // sends POST.
        val builder = authorized("profile") ?: return Result.Failure("Sign in to CallAssist Web first.")
        return execute(builder.post(body.toString().toRequestBody(JSON)).build()) { parseVerify(it) }
    }

    /** Asks the server to send a verification mail to the address selected by [which]. */
    fun sendEmailVerification(which: Int): Result<VerifyInfo> {
        // which is sent as given, with no range check.
        val body = JSONObject().put("which", which)
        val builder = authorized("email_verify") ?: return Result.Failure("Sign in to CallAssist Web first.")
        return execute(builder.post(body.toString().toRequestBody(JSON)).build()) { parseVerify(it) }
    }

    /** [action=verify_info]. */
    fun verifyInfo(): Result<VerifyInfo> {
        val builder = authorized("verify_info") ?: return Result.Failure("Sign in to CallAssist Web first.")
        return execute(builder.get().build()) { parseVerify(it) }
    }

    /** [action=verify_start]. */
    fun verifyStart(): Result<VerifyInfo> {
        val builder = authorized("verify_start") ?: return Result.Failure("Sign in to CallAssist Web first.")
        // verify_start is a POST with an empty JSON object as its body, because OkHttp's post
        // requires a body.
        return execute(builder.post(EMPTY_JSON.toRequestBody(JSON)).build()) { parseVerify(it) }
    }

    /** [action=verify_status]. */
    fun verifyStatus(): Result<VerifyInfo> {
        val builder = authorized("verify_status") ?: return Result.Failure("Sign in to CallAssist Web first.")
        return execute(builder.get().build()) { parseVerify(it) }
    }

    /** Queues an analysis of [callId] and returns the server's status for it. */
    fun requestAnalysis(callId: String): Result<String> {
        val builder = authorized("analyse") ?: return Result.Failure("Sign in to CallAssist Web first.")
        val body = JSONObject().put("call_id", callId).toString()
        // A reply without status is reported as queued.
        return execute(builder.post(body.toRequestBody(JSON)).build()) { it.optString("status", "queued") }
    }

    /** The analysis status of [callId] and the server's message for it. */
    fun analysisStatus(callId: String): Result<Pair<String, String>> {
        // The call id is URL-encoded because authorized pastes the action text straight into the
        // query string. Without encoding, an id containing & or = would split the query.
        val builder = authorized("analysis_status&call_id=" + URLEncoder.encode(callId, "UTF-8"))
            ?: return Result.Failure("Sign in to CallAssist Web first.")
        // Missing keys give empty strings. The pair is status first, message second.
        return execute(builder.get().build()) { json ->
            json.optString("status") to json.optString("message")
        }
    }

    /**
     * Fetch the web's edits made after [since], together with the marker to pass next time.
     */
    fun fetchChanges(since: String): Result<Pair<List<WebChange>, String>> {
        // This method reads the account itself, as well as calling authorized, because it rebuilds
        // the URL to add since.
        val account = session.account.value
        if (!account.isSignedIn) return Result.Failure("Sign in to CallAssist Web first.")
        val builder = authorized("changes") ?: return Result.Failure("Sign in to CallAssist Web first.")
        val base = WebSessionStore.normalizeBaseUrl(account.baseUrl)
        val url = buildString {
            append(base).append("api/app.php?action=changes")
            if (since.isNotBlank()) append("&since=").append(java.net.URLEncoder.encode(since, "UTF-8"))
        }
        // builder.url replaces the URL set by authorized but keeps its two token headers.
        return execute(builder.url(url).get().build()) { json ->
            val changes = mutableListOf<WebChange>()
            val array = json.optJSONArray("calls")
            if (array != null) {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    // Entries that are not objects, or that have a blank id, are skipped.
                    val id = item.optString("id").takeIf { it.isNotBlank() } ?: continue
                    changes += WebChange(
                        callId = id,
                        analysed = item.optBoolean("analysed"),
                        summary = item.optString("summary"),
                        temperature = item.optString("temperature"),
                        temperatureSetOnWeb = item.optBoolean("temp_manual"),
                        tab = item.optString("tab"),
                        tabSetOnWeb = item.optBoolean("tab_set"),
                        verification = item.optBoolean("verification"),
                    )
                }
            }
            // The next marker is the reply's until value, falling back to the since passed in, so
            // a reply without until leaves the caller's position unchanged. A blank since omits
            // the parameter altogether.
            changes to json.optString("until", since)
        }
    }

    /**
     * Upload one recording as `multipart/form-data` with `call_id` and `audio`.
     * A recording above the account's size limit is refused before uploading.
     */
    fun uploadRecording(
        context: Context,
        callId: String,
        uri: Uri,
        fileName: String,
    ): Result<Boolean> {
        // The sign-in check runs before the file is read, so a signed-out caller never loads the
        // recording into memory.
        val account = session.account.value
        if (!account.isSignedIn) return Result.Failure("Sign in to CallAssist Web first.")

        // A null stream or a read error both become a Failure, not a crash.
        val bytes = try {
            // The whole recording is read into a byte array before the size check, so memory use
            // matches the file size.
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (error: Exception) {
            Log.e(TAG, "Could not read recording $uri: ${error.message}", error)
            null
        } ?: return Result.Failure("The recording file could not be read.")

        // The limit uses Long arithmetic. With the default of 25 MB it is 25 × 1024 × 1024 =
        // 26,214,400 bytes. The reported size is whole MB rounded down, so 30,000,000 bytes shows
        // as 28 MB.
        val limitBytes = account.maxRecordingMb * 1024L * 1024L
        if (bytes.size > limitBytes) {
            return Result.Failure(
                "This recording is ${bytes.size / (1024 * 1024)} MB; the server accepts up to ${account.maxRecordingMb} MB.",
                httpCode = HTTP_TOO_LARGE,
            )
        }

        // Send the file under a name whose extension the server accepts.
        val safeName = ensureAcceptedExtension(fileName)
        // The audio part's media type comes from the same adjusted name, so name and type agree.
        // For example, call.mp3 is sent as audio/mpeg, while call.txt becomes call.txt.m4a and is
        // sent as audio/mp4.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("call_id", callId)
            .addFormDataPart(
                name = "audio",
                filename = safeName,
                body = bytes.toRequestBody(audioMediaType(safeName)),
            )
            .build()

        // authorized reads the session again here, so the request uses whichever account is
        // current after the file has been read.
        val builder = authorized("recording") ?: return Result.Failure("Sign in to CallAssist Web first.")
        val request = builder.post(body).build()

        // A duplicate reply counts as success, but readBody has already required ok to be true, so
        // a Success here always carries true.
        return execute(request) { json ->
            json.optBoolean("duplicate", false) || json.optBoolean("ok", false)
        }
    }

    /** Best effort: the local session is destroyed no matter what the network does. */
    fun logout(): Result<Boolean> {
        // With no signed-in account there is nothing to send, but the token is still cleared.
        val request = authorized("logout")
            ?.post(EMPTY_JSON.toRequestBody(JSON))
            ?.build()
        if (request == null) {
            session.clearToken()
            return Result.Success(true)
        }
        // The token is cleared only after the request, because authorized needs it to sign the
        // logout call. A network or server Failure is then reported as Success, while SignedOut
        // passes through unchanged.
        val result = execute(request) { true }
        session.clearToken()
        return if (result is Result.Failure) Result.Success(true) else result
    }

    /**
     * The builder carries the URL and both token headers but no method, so callers add get or
     * post. The action text goes into the query unescaped, so any extra parameters must be encoded
     * before they are passed in.
     */
    private fun authorized(action: String): Request.Builder? {
        val account = session.account.value
        if (!account.isSignedIn) return null
        val base = WebSessionStore.normalizeBaseUrl(account.baseUrl)
        return Request.Builder()
            .url("${base}api/app.php?action=$action")
            .header("Authorization", "Bearer ${account.token}")
            .header("X-CA-Token", account.token)
    }

    /**
     * Run [request] and turn the outcome into a [Result]. Network failures become readable messages
     * rather than propagating.
     */
    private fun <T> execute(request: Request, parse: (JSONObject) -> T): Result<T> {
        // use closes the response whether parsing succeeds or throws. IOException covers
        // connection, timeout and TLS problems, which networkMessage maps to fixed text; any other
        // exception still becomes a Failure carrying its message.
        return try {
            client.newCall(request).execute().use { response -> readBody(response, parse) }
        } catch (error: IOException) {
            Log.w(TAG, "Request failed: ${error.message}")
            Result.Failure(networkMessage(error))
        } catch (error: Exception) {
            Log.e(TAG, "Unexpected failure: ${error.message}", error)
            Result.Failure("Something went wrong talking to the server: ${error.message ?: "unknown error"}")
        }
    }

    private fun <T> readBody(response: Response, parse: (JSONObject) -> T): Result<T> {
        // The body is read once as a string, and a missing body counts as empty.
        val raw = response.body?.string().orEmpty()

        val json = try {
            // A blank body is treated as an empty object, which then fails the ok check below. So
            // an empty 200 reply becomes a Failure reading "The server replied with an error
            // (200)."
            if (raw.isBlank()) JSONObject() else JSONObject(raw)
        } catch (error: Exception) {
            Log.w(TAG, "Reply was not JSON (HTTP ${response.code}): ${raw.take(200)}")
            return Result.Failure(
                "That address did not return a CallAssist reply. Check the server address.",
                httpCode = response.code,
            )
        }

        // A dead token is reported the same way whatever endpoint refused it.
        if (response.code == HTTP_UNAUTHORIZED && json.optBoolean("signed_out", false)) {
            // Both conditions are needed. A 401 without signed_out, such as a wrong password at
            // login, stays a Failure so login can report it and stop.
            session.clearToken()
            return Result.SignedOut
        }

        // This fails on any non-2xx status, and also on a 2xx reply whose ok is missing or false.
        if (!response.isSuccessful || !json.optBoolean("ok", false)) {
            // The server's own message is already written for a person.
            val message = json.optString("error").ifBlank { httpMessage(response.code) }
            return Result.Failure(message, httpCode = response.code)
        }

        return try {
            // An exception from parse, including one thrown on purpose as in login, becomes a
            // Failure with its message and the reply's status code.
            Result.Success(parse(json))
        } catch (error: Exception) {
            Result.Failure(error.message ?: "The server's reply could not be read.", httpCode = response.code)
        }
    }

    /**
     * Used only when the server sent no error text. For example, a 502 with an empty body gives
     * the server-problem message with 502 in it.
     */
    private fun httpMessage(code: Int): String = when (code) {
        HTTP_UNAUTHORIZED -> "Your email or password was not accepted."
        HTTP_FORBIDDEN -> "The server refused this request."
        HTTP_NOT_FOUND -> "The server does not know this call yet."
        HTTP_TOO_LARGE -> "That recording is too large for the server."
        in 500..599 -> "The CallAssist server had a problem ($code). Try again later."
        else -> "The server replied with an error ($code)."
    }

    /**
     * Matches substrings of the exception's message, checked in order, so a message containing
     * both timeout and SSL gets the timeout text.
     */
    private fun networkMessage(error: IOException): String {
        val detail = error.message.orEmpty()
        return when {
            detail.contains("Unable to resolve host", ignoreCase = true) ->
                "Could not find that server. Check the address and your internet connection."
            detail.contains("timeout", ignoreCase = true) ->
                "The server took too long to reply. Try again."
            detail.contains("CertPath", ignoreCase = true) || detail.contains("SSL", ignoreCase = true) ->
                "The server's security certificate could not be verified. The address must be https."
            else -> "Could not reach the server. Check your internet connection."
        }
    }

    /**
     * Blank entries are dropped. Non-string values, such as numbers, are returned in their text
     * form.
     */
    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        val out = mutableListOf<String>()
        for (index in 0 until length()) {
            val value = optString(index)
            if (value.isNotBlank()) out += value
        }
        return out
    }

    companion object {
        private const val TAG = "WebApi"
        /**
         * These are the values that login compares Failure.httpCode with and that uploadRecording
         * sets it to.
         */
        const val HTTP_UNAUTHORIZED = 401
        const val HTTP_FORBIDDEN = 403
        const val HTTP_NOT_FOUND = 404
        const val HTTP_TOO_LARGE = 413
        /**
         * The body sent with POST actions that take no parameters.
         */
        private const val EMPTY_JSON = "{}"
        private val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()

        /** Audio file extensions the server accepts. */
        private val ACCEPTED = listOf("m4a", "mp4", "aac", "amr", "3gp", "3gpp", "ogg", "opus", "mp3", "wav", "webm")

        /**
         * Appends ".m4a" unless the name already ends in an accepted extension;
         * a blank name becomes "recording".
         */
        fun ensureAcceptedExtension(fileName: String): String {
            // Examples: " Call.MP3 " is trimmed and kept, since the extension check ignores case.
            // "call.txt" becomes "call.txt.m4a", "rec" has no dot and becomes "rec.m4a", and a
            // blank name becomes "recording.m4a".
            val name = fileName.trim().ifBlank { "recording" }
            val extension = name.substringAfterLast('.', "").lowercase()
            return if (extension in ACCEPTED) name else "$name.m4a"
        }

        /** A MIME type matching the extension, so the file names the same format as its bytes. */
        private fun audioMediaType(fileName: String): MediaType? {
            // Extensions not listed here, including m4a and mp4, fall through to audio/mp4.
            val type = when (fileName.substringAfterLast('.', "").lowercase()) {
                "mp3" -> "audio/mpeg"
                "amr" -> "audio/amr"
                "3gp", "3gpp" -> "audio/3gpp"
                "ogg", "opus" -> "audio/ogg"
                "aac" -> "audio/aac"
                "wav" -> "audio/wav"
                "webm" -> "audio/webm"
                else -> "audio/mp4"
            }
            return type.toMediaTypeOrNull()
        }
    }
}
