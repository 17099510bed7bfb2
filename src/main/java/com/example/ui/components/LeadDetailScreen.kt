/*
 * Shows one call as a scrolling column. At the top are a header with the name and details, the
 * call count for the number, and buttons for the recording, voice summary, contacts and web. Below
 * them come the analysis controls with their progress, the result fields, the action items, an
 * editable WhatsApp reply and the tag box. Only the reply draft is kept here; everything else
 * comes from the caller, and each action is reported back, mostly with the call's id. Sections
 * hide when their data is blank, so a call that has not been analysed shows little beyond the
 * header and buttons.
 */
package com.example.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.CallRecordEntity
import com.example.data.model.LeadTemperature
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Screen 1: one call, its recording and voice summary, the AI analysis with its action items and
 * WhatsApp reply, and the TAG box. Ids passed back are this call's.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LeadDetailScreen(
    call: CallRecordEntity,
    onBack: () -> Unit,
    isAnalyzing: Boolean,
    onAnalyze: (CallRecordEntity) -> Unit,
    onUpdateTemperature: (Long, LeadTemperature) -> Unit,
    isVoiceRecording: Boolean,
    isPlayingAudio: Boolean,
    onVoicePlay: (String) -> Unit,
    webUrl: String,
    onOpenWeb: (String) -> Unit,
    customTabs: List<String>,
    historyCallCount: Int?,
    analysisPhaseMessage: String?,
    analyzeProgressMessage: String?,
    onToggleActionItem: (Long, String) -> Unit,
    onUpdateWhatsappReply: (Long, String) -> Unit,
    onStartVoiceSummary: (Long) -> Unit,
    onStopVoiceSummary: (Long) -> Unit,
    onSetPersonal: (Long, Boolean) -> Unit,
    onSaveToContacts: (CallRecordEntity) -> Unit,
    onSetCustomTab: (Long, String) -> Unit,
    onCreateTab: (Long, String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(call.displayName, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                // Month and AM/PM text follow the device locale. Blank parts, such as an empty
                // duration, are dropped before joining, so no stray separators appear.
                val time = SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault()).format(Date(call.timestamp))
                Text(
                    listOf(call.phoneNumber, call.callType.lowercase(), time, call.formattedDuration)
                        .filter { it.isNotBlank() }.joinToString(" · "),
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // A null count is still being read.
        if (historyCallCount != null) {
            // Only exactly one is singular; zero reads "0 calls from this number".
            Text(
                if (historyCallCount == 1) "1 call from this number" else "$historyCallCount calls from this number",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The value is copied to a local val so the non-null smart cast holds inside the click
            // lambda.
            val recording = call.recordingUri
            if (!recording.isNullOrBlank()) {
                OutlinedButton(onClick = { onVoicePlay(recording) }) {
                    // The label follows isPlayingAudio, but the click always calls onVoicePlay
                    // with the recording, so the caller decides whether to start or stop playback.
                    Text(if (isPlayingAudio) "Stop playing" else "Play recording")
                }
            }
            // One button toggles: while isVoiceRecording is true it stops, otherwise it starts,
            // each time for this call's id.
            OutlinedButton(
                onClick = { if (isVoiceRecording) onStopVoiceSummary(call.id) else onStartVoiceSummary(call.id) },
            ) { Text(if (isVoiceRecording) "Stop voice summary" else "Record voice summary") }
            OutlinedButton(onClick = { onSaveToContacts(call) }) { Text("Save to contacts") }
            OutlinedButton(onClick = { onOpenWeb(webUrl) }) { Text("Open on web") }
        }

        // Analysis: the button, then the server's progress, then the result.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The button is disabled while an analysis runs, so a second request cannot start from
            // here. Its label reflects only whether the call is already analysed.
            Button(onClick = { onAnalyze(call) }, enabled = !isAnalyzing, modifier = Modifier.testTag("analyze_call")) {
                Text(if (call.isAnalyzed) "Analyse again" else "Analyse")
            }
            if (isAnalyzing) {
                Spacer(Modifier.width(10.dp))
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            }
        }
        // The analyse progress message wins when both messages are set. A null or blank result
        // hides the line.
        val progress = analyzeProgressMessage ?: analysisPhaseMessage
        if (!progress.isNullOrBlank()) {
            Text(progress, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // A failure is shown only when it has a non-blank reason.
        if (call.isAnalysisFailed && call.failureReason.isNotBlank()) {
            Text("Analysis failed: ${call.failureReason}", fontSize = 12.sp, color = MaterialTheme.colorScheme.error)
        }

        if (call.summary.isNotBlank()) {
            Text("Summary", fontWeight = FontWeight.SemiBold)
            Text(call.summary, fontSize = 14.sp)
        }
        // These rows keep this fixed order and skip blank values, so an empty Budget, for example,
        // leaves no row at all.
        listOf(
            "Client" to call.clientName,
            "Requirement" to call.requirement,
            "Product / service" to call.productService,
            "Quantity" to call.quantity,
            "Budget" to call.budget,
            "Location" to call.location,
            "Timeline" to call.timeline,
            "Meeting" to call.meetingDate,
            "Follow up" to call.nextFollowUpDate,
        ).filter { it.second.isNotBlank() }.forEach { (label, value) ->
            Row {
                Text(label, modifier = Modifier.width(120.dp), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(value, fontSize = 13.sp)
            }
        }

        if (call.actionItems.isNotEmpty()) {
            Text("Action items", fontWeight = FontWeight.SemiBold)
            // A tap anywhere on the row toggles that item by its id. The new state appears only
            // when the caller passes an updated call back.
            call.actionItems.forEach { item ->
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { onToggleActionItem(call.id, item.id) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ActionItemIcon(item)
                    Spacer(Modifier.width(8.dp))
                    Text(item.task, fontSize = 13.sp)
                }
            }
        }

        // The edit starts from the stored reply and starts over when the stored reply changes.
        if (call.isAnalyzed || call.whatsappReply.isNotBlank()) {
            // The draft is also keyed on call.id, so moving to another call resets it even if both
            // calls store the same reply. Other recompositions keep the draft.
            var reply by remember(call.id, call.whatsappReply) { mutableStateOf(call.whatsappReply) }
            Text("WhatsApp reply", fontWeight = FontWeight.SemiBold)
            OutlinedTextField(
                value = reply,
                onValueChange = { reply = it },
                modifier = Modifier.fillMaxWidth().testTag("whatsapp_reply"),
            )
            // Save is enabled only while the draft differs from the stored reply. Once the caller
            // stores the new reply, the remember key changes, the draft resets to the stored text
            // and the button disables again.
            TextButton(onClick = { onUpdateWhatsappReply(call.id, reply) }, enabled = reply != call.whatsappReply) {
                Text("Save reply")
            }
        }

        // historyCallCount is passed as it is, so the tag box gets null while the count is still
        // being read. Each tag callback adds this call's id before reaching the caller.
        ClientTagBox(
            call = call,
            callCount = historyCallCount,
            customTabs = customTabs,
            onSetTemperature = { onUpdateTemperature(call.id, it) },
            onSetPersonal = { onSetPersonal(call.id, it) },
            onSetCustomTab = { onSetCustomTab(call.id, it) },
            onCreateTab = { onCreateTab(call.id, it) },
        )
    }
}
