/*
 * Turns a stored call recording into a structured lead analysis by sending it to Gemini's
 * generateContent endpoint and parsing the JSON the model returns. analyzeCallAudio is the entry
 * point. It checks the recording URI, the API key, the network and whether the audio is usable, in
 * that order. It then chooses by file size between inlining the audio as base64 and uploading it
 * to the File API to reference it by URI. Both routes build a parts array of one audio part plus
 * the prompt from buildPromptText, and pass it to executeGeminiRequest, which tries the primary
 * model, falls back only on a 404, and hands the first text part to parseLeadJson. The only stored
 * state shared between calls is the lazily built HTTP client.
 */
package com.example.data.ai

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.example.data.model.ActionItem
import com.example.data.model.CallRecordEntity
import com.example.data.model.LeadTemperature
import com.example.data.recording.AudioInspector
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends a stored call recording to Gemini and gets a structured lead analysis.
 */
object GeminiCallAnalyzer {

    private const val TAG = "GeminiCallAnalyzer"
    /**
     * Tried in this order by executeGeminiRequest; the fallback model is used only when the
     * primary answers HTTP 404.
     */
    private const val PRIMARY_MODEL = "gemini-3.6-flash"
    private const val FALLBACK_MODEL = "gemini-flash-latest"
    /**
     * The API's host. The GEMINI_API_URL system property or environment variable points it at
     * another one, as GEMINI_API_KEY does for the key.
     */
    private val apiHost: String
        get() = (System.getProperty("GEMINI_API_URL") ?: System.getenv("GEMINI_API_URL")).orEmpty()
            .ifBlank { "https://generativelanguage.googleapis.com" }.trimEnd('/')
    /**
     * Recomputed on every access because apiHost is a getter, so a changed GEMINI_API_URL takes
     * effect on the next request; executeGeminiRequest appends the model name and
     * ":generateContent".
     */
    private val BASE_URL_PREFIX get() = "$apiHost/v1beta/models/"
    /**
     * Target of the multipart upload in uploadToGeminiFileApi, which appends the key as a query
     * parameter.
     */
    private val UPLOAD_URL get() = "$apiHost/upload/v1beta/files"

    /**
     * Files smaller than this are sent inline as base64. Larger files go through
     * the File API upload so we never hold a huge base64 string in memory.
     */
    private const val FIFTEEN_MB = 15L * 1024 * 1024

    /**
     * Built on first use and shared by the upload and generateContent calls. The 60-second limits
     * apply to each connect, read or write step, not to the whole call, so a long upload is
     * stopped only by a stall.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /** The build-time key wins; otherwise the GEMINI_API_KEY environment variable is used. */
    internal fun getApiKey(): String {
        val buildKey = try {
            "GEMINI_API_KEY_PLACEHOLDER"
        } catch (e: Exception) {
            ""
        }
        // The build-time value is used only if isKeyValid accepts it. Otherwise GEMINI_API_KEY
        // from the environment is tried, and an empty string comes back when neither passes, which
        // analyzeCallAudio reports as No API key.
        if (isKeyValid(buildKey)) return buildKey
        // If reading the environment throws, this is treated the same as an unset variable.
        val envKey = try { System.getenv("GEMINI_API_KEY") ?: "" } catch (e: Exception) { "" }
        return if (isKeyValid(envKey)) envKey else ""
    }

    /**
     * Rejects blank keys, the exact text MY_GEMINI_API_KEY, and anything containing PLACEHOLDER in
     * any letter case; for example, "my_placeholder_key" is rejected.
     */
    internal fun isKeyValid(key: String): Boolean =
        !key.isBlank() && key != "MY_GEMINI_API_KEY" && !key.contains("PLACEHOLDER", ignoreCase = true)

    internal fun isNetworkAvailable(context: Context): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // A missing ConnectivityManager, no active network or no capabilities each give false;
            // otherwise the INTERNET capability decides.
            val network = cm?.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (e: Exception) {
            // If the check itself throws, the device counts as online, so the request is still
            // attempted and a real connection failure is mapped later in analyzeCallAudio.
            true
        }
    }

    /**
     * Returns a structured [CallLeadAnalysis] for [call].
     *
     * Reads the file from [CallRecordEntity.recordingUri], uploads it if it is too
     * large to inline, requests JSON back from Gemini, and parses it. Throws a
     * [GeminiAnalysisException] carrying a short reason when something goes wrong.
     */
    suspend fun analyzeCallAudio(context: Context, call: CallRecordEntity): CallLeadAnalysis = withContext(Dispatchers.IO) {
        val uriString = call.recordingUri
        if (uriString.isNullOrBlank()) {
            throw GeminiAnalysisException("No recording found")
        }

        // getApiKey returns either a valid key or an empty string, so this check rejects the empty
        // case.
        val apiKey = getApiKey()
        if (!isKeyValid(apiKey)) {
            throw GeminiAnalysisException("No API key")
        }
        // The key is checked before the network, so a device that is offline and has no key
        // reports No API key.
        if (!isNetworkAvailable(context)) {
            throw GeminiAnalysisException("No internet")
        }

        // Check that the recording is usable before sending it.
        val recordingUri = try {
            Uri.parse(uriString)
        } catch (e: Exception) {
            throw GeminiAnalysisException("No recording found")
        }
        // AudioInspector's problem text, when present, becomes the exception reason; otherwise a
        // generic reason is used.
        val audioCheck = AudioInspector.inspect(context, recordingUri)
        if (!audioCheck.isUsable) {
            throw GeminiAnalysisException(audioCheck.problem ?: "Recording cannot be analysed")
        }

        // A size of 0 means the size is unknown: an unreadable scheme, a missing file or no SIZE
        // column. That case falls through to the inline branch below.
        val fileSize = getFileSize(context, recordingUri)
        val mimeType = getMimeType(context, recordingUri)

        try {
            val analysis = when {
                // FIFTEEN_MB is 15,728,640 bytes. A 10 MB file (10,485,760 bytes) is inlined, and
                // a file of 15,728,640 bytes or more is uploaded.
                fileSize in 1..(FIFTEEN_MB - 1) -> {
                    // Inline base64 — only used for small files, never large ones.
                    val bytes = readAudioBytes(context, recordingUri)
                        ?: throw GeminiAnalysisException("No recording found")
                    if (bytes.isEmpty()) {
                        throw GeminiAnalysisException("Recording file is empty")
                    }
                    callGeminiInline(bytes, mimeType, call, apiKey)
                }
                fileSize >= FIFTEEN_MB -> {
                    // Large file — upload to the File API, then reference it by URI.
                    val fileUri = uploadToGeminiFileApi(context, recordingUri, mimeType, apiKey)
                        ?: throw GeminiAnalysisException("AI error")
                    callGeminiWithFileUri(fileUri, mimeType, call, apiKey)
                }
                else -> {
                    // Unknown size (fileSize <= 0) — try inline as a safe fallback.
                    val bytes = readAudioBytes(context, recordingUri)
                        ?: throw GeminiAnalysisException("No recording found")
                    if (bytes.isEmpty()) {
                        throw GeminiAnalysisException("Recording file is empty")
                    }
                    callGeminiInline(bytes, mimeType, call, apiKey)
                }
            }
            analysis
                ?: throw GeminiAnalysisException("AI error")
        } catch (e: GeminiAnalysisException) {
            // Reasons chosen deeper in the call, such as Rate limit reached or No conversation
            // heard in the recording, pass through unchanged.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Gemini call failed for lead analysis: ${e.message}", e)
            val message = e.message.orEmpty()
            // Maps by substring and checks "timeout" first. A message "connect timeout" gives AI
            // error (timeout), while "connect timed out" lacks "timeout" and gives No internet.
            // Any other message gives AI error.
            val reason = when {
                message.contains("timeout", ignoreCase = true) -> "AI error (timeout)"
                message.contains("connect", ignoreCase = true) -> "No internet"
                else -> "AI error"
            }
            throw GeminiAnalysisException(reason)
        }
    }

    /** Real file size when the scheme is readable, 0 otherwise (treated as "use inline"). */
    internal fun getFileSize(context: Context, uri: Uri): Long {
        // file URIs are measured on disk, and a missing file gives 0 from File.length. Other
        // schemes ask the ContentResolver for OpenableColumns.SIZE; a null cursor, an absent
        // column, an empty cursor or any exception also yields 0.
        return when (uri.scheme) {
            "file" -> try {
                File(uri.path ?: "").length()
            } catch (e: Exception) {
                0L
            }
            else -> try {
                context.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.SIZE), null, null, null)?.use { c ->
                    val idx = c.getColumnIndex(android.provider.OpenableColumns.SIZE)
                    if (idx >= 0 && c.moveToFirst()) c.getLong(idx) else 0L
                } ?: 0L
            } catch (e: Exception) {
                0L
            }
        }
    }

    internal fun getMimeType(context: Context, uri: Uri): String {
        // The resolver's type wins when it is non-blank. Only then does the lowercased path
        // extension decide: "/rec/Call.MP3" becomes audio/mp3, and an unknown or missing extension
        // defaults to audio/mp4.
        context.contentResolver.getType(uri)?.let { if (it.isNotBlank()) return it }
        val path = uri.path?.lowercase() ?: ""
        return when {
            path.endsWith(".m4a") -> "audio/mp4"
            path.endsWith(".mp3") -> "audio/mp3"
            path.endsWith(".wav") -> "audio/wav"
            path.endsWith(".aac") -> "audio/aac"
            path.endsWith(".amr") -> "audio/amr"
            path.endsWith(".ogg") -> "audio/ogg"
            path.endsWith(".3gp") -> "audio/3gpp"
            else -> "audio/mp4"
        }
    }

    /**
     * Reads the whole recording into memory. Null comes only from openInputStream returning null
     * for a non-file scheme; errors while opening or reading are thrown to the caller.
     */
    internal fun readAudioBytes(context: Context, uri: Uri): ByteArray? {
        return when (uri.scheme) {
            "file" -> File(uri.path ?: "").inputStream().use { it.readBytes() }
            else -> context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }
    }

    /**
     * Uploads [uri] to the Gemini File API in a single multipart request and returns
     * the file's URI, or null if the upload failed. Used for recordings too large to
     * inline as base64.
     */
    internal fun uploadToGeminiFileApi(context: Context, uri: Uri, mimeType: String, apiKey: String): String? {
        // The stream is opened before the try, so an exception while opening leaves this function
        // instead of being turned into null.
        val stream = when (uri.scheme) {
            "file" -> File(uri.path ?: "").inputStream()
            else -> context.contentResolver.openInputStream(uri)
        } ?: return null

        return try {
            // Single-request (multipart) upload: a JSON metadata part, then the audio itself.
            val mediaPart = object : RequestBody() {
                override fun contentType() = mimeType.toMediaType()
                // Copies the stream into the request in 8 KB chunks, so the file is never held
                // whole in memory. use closes the stream after the copy, so this body can be
                // written only once.
                override fun writeTo(sink: BufferedSink) {
                    stream.use { input ->
                        val buffer = ByteArray(8192)
                        var read: Int
                        while (input.read(buffer).also { read = it } != -1) {
                            sink.write(buffer, 0, read)
                        }
                    }
                }
            }
            // displayName is the URI's last path segment, or empty when there is none.
            val metadata = JSONObject().put("file", JSONObject().put("displayName", uri.lastPathSegment.orEmpty()))
            // multipart/related with the JSON metadata part first and the media part second,
            // matching the X-Goog-Upload-Protocol multipart header set on the request.
            val multipartBody = MultipartBody.Builder()
                .setType("multipart/related".toMediaType())
                .addPart(metadata.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .addPart(mediaPart)
                .build()

            val request = Request.Builder()
                .url("$UPLOAD_URL?key=$apiKey")
                .header("X-Goog-Upload-Protocol", "multipart")
                .post(multipartBody)
                .build()

            // Because use is inline, the returns inside it leave uploadToGeminiFileApi itself
            // after the response is closed. The finally block still closes the stream, which
            // covers failures before the body was written.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.e(TAG, "File API upload failed: ${response.code}")
                    return null
                }
                // Success needs a JSON body with a file object holding a non-blank uri. Any
                // missing piece yields null, which analyzeCallAudio reports as AI error.
                val body = response.body?.string() ?: return null
                val json = JSONObject(body)
                val fileObj = json.optJSONObject("file") ?: return null
                fileObj.optString("uri").takeIf { it.isNotBlank() }
            }
        } catch (e: Exception) {
            // Network and JSON errors are logged and returned as null, not thrown.
            Log.e(TAG, "Error uploading to Gemini File API: ${e.message}", e)
            null
        } finally {
            try {
                stream.close()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * The schema's keys must match the ones parseLeadJson reads, and noSpeech lets the parser
     * reject recordings with no conversation. The caller's name, number and formatted duration are
     * interpolated, and trimIndent strips the shared leading indentation.
     */
    private fun buildPromptText(call: CallRecordEntity): String {
        return """
            You are an expert AI assistant for a BUSINESS OWNER or SALES PROFESSIONAL.
            The business may be in ANY industry - retail, manufacturing, services, healthcare,
            education, logistics, finance, hospitality, construction, IT, agriculture, and so on.
            Do NOT assume any particular industry. Infer it from the conversation itself.

            Listen to this phone call recording carefully.
            The two speakers may use Gujarati, Hindi, English, or a mix of these languages.

            Transcribe and analyse the call as a business enquiry or customer conversation.

            OUTPUT LANGUAGE:
            Write every field of your answer in ENGLISH, whatever language the call was spoken in.
            This includes the WhatsApp reply - it must be in English even for a Gujarati or Hindi
            call. Keep proper nouns (names, places, brands) as they are.

            CALL DETAILS:
            Saved contact for this number: ${call.callerName}
            Phone Number: ${call.phoneNumber}
            Duration: ${call.formattedDuration}

            IMPORTANT - DO NOT RENAME THE CALLER:
            The saved contact above is who this number belongs to. Other people are often talked
            ABOUT during a call. Never report such a person as the caller.

            IF THERE IS NO CONVERSATION:
            Some recordings are silence, a ringing tone, a beep or a fragment with no speech in it.
            If you cannot actually hear two people talking, set "noSpeech" to true and leave every
            other field empty. Do NOT infer, guess or invent an enquiry from the caller's name or
            from silence - reporting a discussion that did not happen is far worse than reporting
            nothing.

            OUTPUT INSTRUCTION:
            Return ONLY a valid, raw JSON object (strictly NO markdown formatting, no ```json codeblocks) matching this exact schema:
            {
              "noSpeech": true or false,
              "summary": "3 concise lines summarising what the caller needs, the value discussed, and the agreed next step. Refer to the caller by the saved contact name above, never by a name of someone merely mentioned during the call.",
              "clientName": "Name of the person actually speaking on the call, ONLY if they introduce themselves or are addressed by name. Use an empty string if you are not sure - never guess, and never use the name of somebody who is only mentioned or discussed.",
              "requirement": "Buy" | "Sell" | "Service" | "Support" | "Enquiry" | "Complaint",
              "productService": "The product or service discussed, in the caller's own words (e.g. Steel pipes, Annual maintenance, Bulk order, Software demo)",
              "quantity": "Quantity, size, capacity or specification mentioned (e.g. 50 units, 2 tonnes, 5 seats), or empty string",
              "budget": "Deal value, price or budget mentioned (e.g. ₹85,000, ₹12 per unit, ₹1.5 Cr), or empty string",
              "location": "City, area or site mentioned, or empty string",
              "timeline": "Immediate" | "This week" | "This month" | "Exploring",
              "leadTemperature": "Hot" | "Warm" | "Cold",
              "meetingDate": "YYYY-MM-DD or readable date if a meeting, visit or demo was agreed, or empty string",
              "nextFollowUpDate": "YYYY-MM-DD or readable date when the business must call back",
              "actionItems": [
                {
                  "task": "Action description",
                  "priority": "HIGH" | "MEDIUM" | "LOW",
                  "dueDate": "Today, Tomorrow, or specific date"
                }
              ],
              "whatsappReply": "Short, polite WhatsApp message ALWAYS WRITTEN IN ENGLISH, even when the call was in Gujarati or Hindi. Use plain English words only - do not transliterate Gujarati or Hindi into Latin script. Acknowledge their requirement, thank them for the call, and confirm the next action."
            }
        """.trimIndent()
    }

    internal fun callGeminiInline(audioBytes: ByteArray, mimeType: String, call: CallRecordEntity, apiKey: String): CallLeadAnalysis {
        // NO_WRAP keeps the base64 free of line breaks inside the JSON string. Base64 turns every
        // 3 bytes into 4 characters, so a 10,485,760-byte recording becomes about 14 million
        // characters.
        val base64Audio = Base64.encodeToString(audioBytes, Base64.NO_WRAP)

        val partsArray = JSONArray()

        val audioPart = JSONObject().apply {
            put("inlineData", JSONObject().apply {
                put("mimeType", mimeType)
                put("data", base64Audio)
            })
        }
        // The audio part is placed before the prompt text part.
        partsArray.put(audioPart)

        val textPart = JSONObject().apply {
            put("text", buildPromptText(call))
        }
        partsArray.put(textPart)

        return executeGeminiRequest(partsArray, apiKey, call)
    }

    /**
     * Same request shape as callGeminiInline, except that the audio part is a fileData reference
     * to the URI returned by the upload, so no audio bytes travel in this request.
     */
    internal fun callGeminiWithFileUri(fileUri: String, mimeType: String, call: CallRecordEntity, apiKey: String): CallLeadAnalysis {
        val partsArray = JSONArray()

        val audioPart = JSONObject().apply {
            put("fileData", JSONObject().apply {
                put("mimeType", mimeType)
                put("fileUri", fileUri)
            })
        }
        partsArray.put(audioPart)

        val textPart = JSONObject().apply {
            put("text", buildPromptText(call))
        }
        partsArray.put(textPart)

        return executeGeminiRequest(partsArray, apiKey, call)
    }

    private fun executeGeminiRequest(partsArray: JSONArray, apiKey: String, call: CallRecordEntity): CallLeadAnalysis {
        // A single content entry holds the parts. responseMimeType asks for JSON text, and the low
        // temperature of 0.2 reduces variation between runs.
        val bodyJson = JSONObject().apply {
            put("contents", JSONArray().put(JSONObject().apply {
                put("parts", partsArray)
            }))
            put("generationConfig", JSONObject().apply {
                put("responseMimeType", "application/json")
                put("temperature", 0.2)
            })
        }

        // Serialized once and reused for both model attempts.
        val requestBodyString = bodyJson.toString()

        val modelsToTry = listOf(PRIMARY_MODEL, FALLBACK_MODEL)
        var lastException: GeminiAnalysisException? = null

        // A success returns at once. A 404 from the primary moves on to the fallback. Any other
        // HTTP error or malformed response throws GeminiAnalysisException, and only Model
        // unavailable, a 404 from the fallback, continues the loop, which then ends and is
        // rethrown below.
        for (modelName in modelsToTry) {
            val endpoint = "$BASE_URL_PREFIX${modelName}:generateContent?key=$apiKey"
            val request = Request.Builder()
                .url(endpoint)
                .post(requestBodyString.toRequestBody("application/json".toMediaType()))
                .build()

            try {
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        val errorText = response.body?.string() ?: ""
                        Log.e(TAG, "Gemini API HTTP Error ${response.code} ($modelName): $errorText")

                        // The primary model is missing: move on to the fallback model.
                        if (response.code == 404 && modelName == PRIMARY_MODEL) {
                            // return@use ends only the use block; its null result is discarded and
                            // the loop goes on to the fallback model.
                            return@use null
                        }

                        // For example, 401 or 403 gives Invalid API key, 429 gives Rate limit
                        // reached, and 502 is not listed, so it gives AI error.
                        val reason = when (response.code) {
                            401, 403 -> "Invalid API key"
                            404 -> "Model unavailable"
                            429 -> "Rate limit reached"
                            500, 503 -> "AI service busy"
                            else -> "AI error"
                        }
                        throw GeminiAnalysisException(reason)
                    }

                    val responseBody = response.body?.string()
                        ?: throw GeminiAnalysisException("AI error")

                    val rootJson = JSONObject(responseBody)
                    val candidates = rootJson.optJSONArray("candidates")
                        ?: throw GeminiAnalysisException("AI error")
                    if (candidates.length() == 0) {
                        throw GeminiAnalysisException("AI error")
                    }

                    // Only the first candidate is read, and its content must contain a non-empty
                    // parts array.
                    val content = candidates.getJSONObject(0).optJSONObject("content")
                        ?: throw GeminiAnalysisException("AI error")
                    val partsArr = content.optJSONArray("parts")
                        ?: throw GeminiAnalysisException("AI error")
                    if (partsArr.length() == 0) {
                        throw GeminiAnalysisException("AI error")
                    }

                    var textResp = ""
                    // Takes the first part with non-blank text and ignores the rest; for parts
                    // [{}, {"text":"{...}"}], the second part is used.
                    for (i in 0 until partsArr.length()) {
                        val t = partsArr.getJSONObject(i).optString("text", "")
                        if (t.isNotBlank()) {
                            textResp = t
                            break
                        }
                    }
                    if (textResp.isBlank()) {
                        throw GeminiAnalysisException("AI error")
                    }

                    // Returns out of executeGeminiRequest after use closes the response. A
                    // JSONException from parsing is not caught by the loop, so it leaves without
                    // trying the fallback; a noSpeech result is rethrown as is.
                    return parseLeadJson(textResp, call)
                }
            } catch (e: GeminiAnalysisException) {
                lastException = e
                if (e.reason == "Model unavailable") {
                    continue
                } else {
                    throw e
                }
            }
        }

        // When both models answered 404, lastException holds the fallback's Model unavailable.
        throw lastException ?: GeminiAnalysisException("AI error")
    }

    private fun parseLeadJson(rawJson: String, call: CallRecordEntity): CallLeadAnalysis {
        // Strips code fences anywhere in the text, including inside string values. Text that is
        // still not a JSON object throws JSONException to analyzeCallAudio's general handler.
        val cleanJson = rawJson
            .replace("```json", "")
            .replace("```", "")
            .trim()

        val json = JSONObject(cleanJson)

        // The model may correctly report that the recording has no conversation
        // (ringing, silence, a beep). Treat that as a failure to extract instead
        // of inventing an enquiry from the contact's name.
        if (json.optBoolean("noSpeech", false)) {
            throw GeminiAnalysisException("No conversation heard in the recording")
        }

        // optString uses the default only when a key is absent or null. A present empty string,
        // such as "summary": "", stays empty.
        val summary = json.optString("summary", "Customer enquiry recorded. Follow up required.")
        val clientName = json.optString("clientName", "").trim()
        val requirement = json.optString("requirement", "Enquiry")
        val productService = json.optString("productService", "")
        val quantity = json.optString("quantity", "")
        val budget = json.optString("budget", "")
        val location = json.optString("location", "")
        val timeline = json.optString("timeline", "Exploring")
        val leadTempStr = json.optString("leadTemperature", "Warm")
        val leadTemperature = LeadTemperature.fromString(leadTempStr)
        val meetingDate = json.optString("meetingDate", "")
        val nextFollowUpDate = json.optString("nextFollowUpDate", "")

        val actionItemsList = mutableListOf<ActionItem>()
        val actionsArray = json.optJSONArray("actionItems")
        if (actionsArray != null) {
            for (i in 0 until actionsArray.length()) {
                // getJSONObject throws if an element is not an object, and that fails the whole
                // parse.
                val itemObj = actionsArray.getJSONObject(i)
                // Each item gets a fresh random id and the assignee Me. A missing priority becomes
                // HIGH and a missing dueDate becomes Today.
                actionItemsList.add(
                    ActionItem(
                        id = UUID.randomUUID().toString(),
                        task = itemObj.optString("task", "Follow up with customer"),
                        assignee = "Me",
                        priority = itemObj.optString("priority", "HIGH"),
                        isCompleted = false,
                        dueDate = itemObj.optString("dueDate", "Today")
                    )
                )
            }
        }

        // Guarantees at least one action item. With productService "Steel pipes" the task reads
        // "Share details and pricing for Steel pipes"; with a blank one it ends in "the enquiry".
        if (actionItemsList.isEmpty()) {
            val what = if (productService.isNotBlank()) productService else "the enquiry"
            actionItemsList.add(
                ActionItem(
                    id = UUID.randomUUID().toString(),
                    task = "Share details and pricing for $what",
                    assignee = "Me",
                    priority = "HIGH",
                    dueDate = "Today"
                )
            )
        }

        // Used only for the default reply. It is the model's clientName if non-blank, else the
        // saved caller name unless that is UNKNOWN_CALLER. The returned clientName stays the
        // model's value and may be empty.
        val fallbackName = clientName.ifBlank {
            call.callerName.takeIf { it != CallRecordEntity.UNKNOWN_CALLER } ?: ""
        }
        val defaultReply = if (fallbackName.isBlank()) {
            "Hello, thank you for your call. I am sharing the details you asked for and will follow up shortly."
        } else {
            "Hello $fallbackName, thank you for your call. I am sharing the details you asked for and will follow up shortly."
        }
        // defaultReply applies only when whatsappReply is absent or null; an empty string from the
        // model is kept.
        val whatsappReply = json.optString("whatsappReply", defaultReply)

        return CallLeadAnalysis(
            summary = summary,
            clientName = clientName,
            requirement = requirement,
            productService = productService,
            quantity = quantity,
            budget = budget,
            location = location,
            timeline = timeline,
            leadTemperature = leadTemperature,
            meetingDate = meetingDate,
            nextFollowUpDate = nextFollowUpDate,
            actionItems = actionItemsList,
            whatsappReply = whatsappReply
        )
    }
}
