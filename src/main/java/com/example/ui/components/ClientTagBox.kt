/*
 * Draws a tag box for one call record, where the user picks a lead temperature, toggles Personal,
 * picks one of their own tabs, or opens a dialog to create a new tab. Every choice is reported
 * through a callback, and the box reads its state back only from the call passed in. So the
 * highlighted chips and the footer change only after the caller sends an updated call. The only
 * local state is whether the new-tab dialog is open.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.CallRecordEntity
import com.example.data.model.LeadTemperature
import com.example.ui.theme.WebAccentInk
import com.example.ui.theme.WebCold
import com.example.ui.theme.WebColdBg
import com.example.ui.theme.WebHot
import com.example.ui.theme.WebHotBg
import com.example.ui.theme.WebInk2
import com.example.ui.theme.WebOkBg
import com.example.ui.theme.WebPersonal
import com.example.ui.theme.WebPersonalBg
import com.example.ui.theme.WebWarm
import com.example.ui.theme.WebWarmBg

/**
 * The TAG box on the call detail page.
 *
 * A tag applies to **this number**, not just this one call: the footer says it
 * lands on calls from this number, old and new, here and on the website.
 *
 * [callCount] tells how many calls that is: one call reads "this call", more
 * read "all N calls", and an unknown count (null) reads "every call".
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ClientTagBox(
    call: CallRecordEntity,
    callCount: Int?,
    customTabs: List<String>,
    onSetTemperature: (LeadTemperature) -> Unit,
    onSetPersonal: (Boolean) -> Unit,
    onSetCustomTab: (String) -> Unit,
    /** Null hides the chip for creating a new tab. */
    onCreateTab: ((String) -> Unit)?,
) {
    // Local to this composition and not tied to the call, so it stays open across recompositions
    // until the dialog's Create or Cancel clears it.
    var showNewTab by remember { mutableStateOf(false) }

    // A temperature counts as set only when isUnclassified is true and the value was either set by
    // hand or produced by analysis; in every other case temp is null and no lead chip shows as on.
    val temp = if (call.isUnclassified && (call.isTemperatureManual || call.isAnalyzed)) call.temperature else null
    // Worked cases: a null count gives "every call", 1 gives "this call", and any other value,
    // such as 3, gives "all 3 calls".
    val scope = when {
        callCount == null -> "every call"
        callCount == 1 -> "this call"
        else -> "all $callCount calls"
    }

    // Order decides which tag the footer names: a non-blank custom tab wins over Personal, and
    // Personal wins over a temperature. A call with customTab "Vip" and isPersonal true therefore
    // reads "Vip", and a HOT temperature alone reads "Hot".
    val summary = when {
        call.customTab.isNotBlank() -> call.customTab
        call.isPersonal -> "Personal"
        temp != null -> temp.name.lowercase().replaceFirstChar { it.uppercase() }
        else -> null
    }

    Surface(
        modifier = Modifier.fillMaxWidth().testTag("client_tag_box"),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "TAG",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.8.sp,
            )

            // ── Lead ─────────────────────────────────────────────────
            Text(
                text = "Lead",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The when below has no else branch, so it compiles only while LeadTemperature has
                // exactly HOT, WARM and COLD; a new entry needs its own colour pair here.
                for (t in LeadTemperature.entries) {
                    val (fg, bg) = when (t) {
                        LeadTemperature.HOT -> WebHot to WebHotBg
                        LeadTemperature.WARM -> WebWarm to WebWarmBg
                        LeadTemperature.COLD -> WebCold to WebColdBg
                    }
                    // Tapping the chip that is already on sends nothing, so this row can move
                    // between temperatures but cannot clear one.
                    TagChip(
                        label = t.name.lowercase().replaceFirstChar { it.uppercase() },
                        on = t == temp,
                        fg = fg,
                        bg = bg,
                        tag = "tag_temp_${t.name}",
                        onClick = { if (t != temp) onSetTemperature(t) },
                    )
                }
                // Sends the opposite of the current flag, so the same chip both sets and clears
                // Personal.
                TagChip(
                    label = "Personal",
                    on = call.isPersonal,
                    fg = WebPersonal,
                    bg = WebPersonalBg,
                    tag = "tag_personal",
                    onClick = { onSetPersonal(!call.isPersonal) },
                )
            }

            // ── Your tags ────────────────────────────────────────────
            Text(
                text = "Your tags",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Chips follow the order of customTabs, and each test tag is built from the raw
                // tab name.
                for (tab in customTabs) {
                    // The match ignores case, so a call tagged "vip" lights the "VIP" chip.
                    val active = call.customTab.equals(tab, ignoreCase = true)
                    TagChip(
                        label = tab,
                        on = active,
                        fg = MaterialTheme.colorScheme.surface,
                        bg = MaterialTheme.colorScheme.onSurface,
                        tag = "tag_tab_$tab",
                        onClick = { onSetCustomTab(if (active) "" else tab) },
                    )
                }
                // A null onCreateTab hides this chip, and the check before NewTabDialog below
                // keeps the dialog closed as well.
                if (onCreateTab != null) {
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = MaterialTheme.colorScheme.surface,
                        border = BorderStroke(1.dp, WebAccentInk.copy(alpha = 0.6f)),
                        onClick = { showNewTab = true },
                        modifier = Modifier.testTag("tag_new"),
                    ) {
                        Text(
                            "+ New",
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                            color = WebAccentInk,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }

            // The reach is stated, not hinted at.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = WebOkBg,
            ) {
                // With a HOT temperature and a count of 3, this reads "Tagged Hot on all 3 calls
                // from this number, old and new, here and on the website."
                Text(
                    text = if (summary != null) {
                        "Tagged $summary on $scope from this number, old and new, here and on the website."
                    } else {
                        "A tag goes on $scope from this number, old and new, here and on the website."
                    },
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                    color = WebInk2,
                    fontSize = 12.5.sp,
                    lineHeight = 16.sp,
                )
            }
        }
    }

    // The dialog sits outside the Surface, and it shows only while the flag is set and a create
    // callback exists.
    if (showNewTab && onCreateTab != null) {
        // Built once, because it only writes the local state.
        val dismiss = remember { { showNewTab = false } }
        // Keyed on onCreateTab so a new callback from the caller replaces the old lambda. The
        // dialog is closed before the name is passed on.
        val create = remember(onCreateTab) { { name: String ->
            showNewTab = false
            onCreateTab(name)
        } }
        NewTabDialog(onDismiss = dismiss, onCreate = create)
    }
}

/**
 * Draws one pill-shaped toggle. When off, it has the surface background and an outline. When on,
 * it fills with bg, drops the border, colours the text fg and adds a check mark. Labels stay on
 * one line and end in an ellipsis when too long.
 */
@Composable
private fun TagChip(
    label: String,
    on: Boolean,
    fg: Color,
    bg: Color,
    tag: String,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(50)
    Surface(
        onClick = onClick,
        modifier = Modifier.testTag(tag),
        shape = shape,
        color = if (on) bg else MaterialTheme.colorScheme.surface,
        border = if (on) null else BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 11.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = (if (on) "✓ " else "") + label,
                color = if (on) fg else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Asks for the name of a new tab; Create stays off until a name is typed. */
@Composable
fun NewTabDialog(onDismiss: () -> Unit, onCreate: (String) -> Unit) {
    // The name starts empty each time the dialog opens, because ClientTagBox leaves it out of
    // composition while the dialog is closed.
    var name by remember { mutableStateOf("") }
    // Tapping outside and pressing Cancel both go to onDismiss. Create is disabled for blank or
    // all-space input and sends the trimmed text, so "  Vip " arrives as "Vip".
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("New tab") },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Tab name") },
                singleLine = true,
                modifier = Modifier.testTag("new_tab_name"),
            )
        },
        confirmButton = {
            TextButton(onClick = { onCreate(name.trim()) }, enabled = name.isNotBlank()) { Text("Create") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
