/*
 * Shows two Material 3 alert dialogs that report the user's choice only through caller-supplied
 * callbacks. The consent dialog sends both of its buttons, and any outside dismissal, to two
 * callbacks. The tip dialog keeps one remembered brand selection. The filter chips write that
 * selection, and a series of separate checks read it to decide which instruction cards the private
 * card helper draws.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Requests nothing by itself, so any real permission request has to happen in the caller's
 * onAllow.
 */
@Composable
fun ConsentDialog(
    onAllow: () -> Unit,
    onNotNow: () -> Unit
) {
    // Back presses and taps outside the dialog go to onNotNow, so closing the dialog counts the
    // same as declining; nothing here hides the dialog, so the caller must do it in both
    // callbacks.
    AlertDialog(
        onDismissRequest = onNotNow,
        confirmButton = {
            Button(
                onClick = onAllow,
                modifier = Modifier.testTag("consent_allow_button")
            ) {
                Text("Allow")
            }
        },
        dismissButton = {
            OutlinedButton(
                onClick = onNotNow,
                modifier = Modifier.testTag("consent_not_now_button")
            ) {
                Text("Not now")
            }
        },
        icon = {
            Icon(
                imageVector = Icons.Filled.Phone,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary
            )
        },
        title = {
            Text(
                text = "Connect your phone",
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Text(
                text = "To track your personal calls in Call Recorder Insights, we need a normal Android permission to read call phone numbers, timing, and recording details on this device. You can allow it for accurate matching, or keep using the app with Samsung call recordings uploaded by you.",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        },
        shape = RoundedCornerShape(20.dp)
    )
}

/**
 * When onGrantPermissions is supplied, the single button becomes a final step that runs it before
 * closing.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AutoRecordingTipDialog(
    onDismiss: () -> Unit,
    onGrantPermissions: (() -> Unit)? = null
) {
    // Starts at "All" and survives recomposition, but is lost when the dialog leaves the
    // composition, so reopening it shows every card again.
    var selectedBrand by remember { mutableStateOf("All") }

    // No dismissButton is passed, so the confirm button and outside dismissal are the only exits,
    // and outside dismissal skips onGrantPermissions.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    onGrantPermissions?.invoke()
                    onDismiss()
                },
                modifier = Modifier.testTag("tip_got_it_button")
            ) {
                // The click runs onGrantPermissions first, if present, then onDismiss in the same
                // handler; the label uses the same null check, so the text matches the behaviour.
                Text(if (onGrantPermissions != null) "Grant Permissions & Finish" else "Got It")
            }
        },
        icon = {
            Icon(
                imageVector = Icons.Filled.RecordVoiceOver,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.secondary
            )
        },
        title = {
            Text(
                text = "Enable Automatic Call Recording",
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The column scrolls because the "All" selection stacks six cards, which can be
                // taller than the dialog on small screens.
                Text(
                    text = "Select your phone manufacturer to view exact steps for enabling automatic call recording in your dialer settings:",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // Manufacturer Selector Tiles (FlowRow wraps onto multiple rows without horizontal scroll)
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // These labels also serve as selection keys and must equal the literals in the
                    // checks below exactly. For example, "OnePlus/Oppo" matches only the third
                    // check, and a chip whose text matched no check would show no card.
                    val brands = listOf("All", "Samsung", "Xiaomi", "OnePlus/Oppo", "Vivo", "Motorola", "Pixel")
                    // Clicking a chip replaces the selection, so only one chip is highlighted at a
                    // time; clicking the selected chip again leaves it selected.
                    brands.forEach { brand ->
                        FilterChip(
                            selected = selectedBrand == brand,
                            onClick = { selectedBrand = brand },
                            label = { Text(brand, fontSize = 11.sp) },
                            modifier = Modifier.height(28.dp)
                        )
                    }
                }

                // Dynamic Steps Card
                if (selectedBrand == "All" || selectedBrand == "Samsung") {
                    // Each check stands alone rather than in an else chain. That lets "All" pass
                    // every one and draw six cards in this fixed order, while a specific brand
                    // passes only its own check and draws one card.
                    BrandTipCard("Samsung", "Phone App > 3 dots (Menu) > Settings > Record calls > Turn ON 'Auto record calls'")
                }
                if (selectedBrand == "All" || selectedBrand == "Xiaomi") {
                    BrandTipCard("Xiaomi / Redmi (MIUI / HyperOS)", "Phone App > Settings > Call recording > Turn ON 'Record calls automatically'")
                }
                if (selectedBrand == "All" || selectedBrand == "OnePlus/Oppo") {
                    // The card title names more brands than its chip key, so the chip text is not
                    // reused as the title.
                    BrandTipCard("Realme / Oppo / OnePlus", "Phone App > Settings > Call Recording > Enable 'Record all calls'")
                }
                if (selectedBrand == "All" || selectedBrand == "Vivo") {
                    BrandTipCard("Vivo / iQOO", "Phone App > Settings > Call Settings > Record settings > Select 'Record all calls automatically'")
                }
                if (selectedBrand == "All" || selectedBrand == "Motorola") {
                    BrandTipCard("Motorola", "Phone App > Settings > Call Recording > Turn ON 'Always record'")
                }
                if (selectedBrand == "All" || selectedBrand == "Pixel") {
                    BrandTipCard("Google Pixel / Pure Android", "Phone App > Settings > Call Recording > Enable 'Always record numbers not in your contacts'")
                }
            }
        },
        shape = RoundedCornerShape(20.dp)
    )
}

/**
 * Draws one brand's heading above its menu path; it lays out whatever strings it receives and
 * checks nothing.
 */
@Composable
private fun BrandTipCard(brand: String, steps: String) {
    // The half-transparent container and faint outline keep the cards lighter than the dialog
    // surface behind them.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
        ),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = brand,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp
            )
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = steps,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
        }
    }
}
