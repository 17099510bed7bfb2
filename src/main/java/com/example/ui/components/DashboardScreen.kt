/*
 * Builds the dashboard as one scrolling column: date range chips, a wrap of figure tiles, the call
 * breakdown table, and chips for the user's own tabs with a field to add a new one. Apart from the
 * draft tab name, all state comes from the caller. Every tap is handed back through a callback, so
 * the caller decides what changes and what opens. The tiles pass a CallFilterCategory, the table
 * passes its own category, measure and flag, and the tab chips pass the tab name exactly as given.
 */
package com.example.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.CallFilterCategory
import com.example.data.model.CallMeasure
import com.example.data.model.DashboardStats
import com.example.data.model.DateFilterRange
import com.example.ui.theme.IbmPlexMonoFamily

/**
 * Screen 0: the date range, the range's lead figures and call breakdown, and the user's own tabs.
 * Every figure opens the matching filtered call list.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DashboardScreen(
    stats: DashboardStats,
    selectedDateRange: DateFilterRange,
    tabCallCounts: Map<String, Int>,
    customTabs: List<String>,
    onSelectDateRange: (DateFilterRange) -> Unit,
    onOpenCategory: (CallFilterCategory) -> Unit,
    onOpenCategoryUnique: (CallFilterCategory) -> Unit,
    onOpenMeasure: (CallFilterCategory, CallMeasure, Boolean) -> Unit,
    onOpenTab: (String) -> Unit,
    onAddTab: (String) -> Unit,
    onRemoveTab: (String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // There is one chip per DateFilterRange entry, in declaration order. The label turns a
        // name such as THIS_MONTH into "This month", while the test tag keeps the raw enum name.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            DateFilterRange.entries.forEach { range ->
                FilterChip(
                    selected = range == selectedDateRange,
                    onClick = { onSelectDateRange(range) },
                    label = { Text(range.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }) },
                    modifier = Modifier.testTag("range_${range.name}"),
                )
            }
        }

        // Callers counts unique numbers, so it opens the list with one row per number.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Every other tile goes through onOpenCategory with its own category. Only this one
            // passes ALL, so the category itself narrows nothing.
            StatTile("Callers", stats.totalCallers) { onOpenCategoryUnique(CallFilterCategory.ALL) }
            StatTile("Hot", stats.hotLeadsCount) { onOpenCategory(CallFilterCategory.HOT) }
            StatTile("Warm", stats.warmLeadsCount) { onOpenCategory(CallFilterCategory.WARM) }
            StatTile("Cold", stats.coldLeadsCount) { onOpenCategory(CallFilterCategory.COLD) }
            StatTile("Analysed", stats.analyzedCount) { onOpenCategory(CallFilterCategory.ANALYZED) }
            StatTile("Pending", stats.pendingCount) { onOpenCategory(CallFilterCategory.PENDING) }
            StatTile("Failed", stats.failedCount) { onOpenCategory(CallFilterCategory.FAILED) }
            StatTile("No recording", stats.noRecordingCount) { onOpenCategory(CallFilterCategory.NO_RECORDING) }
            StatTile("Personal", stats.personalCount) { onOpenCategory(CallFilterCategory.PERSONAL) }
            StatTile("No tag", stats.noTagCount) { onOpenCategory(CallFilterCategory.NO_TAG) }
        }

        // Taps in the table reach onOpenMeasure unchanged, with the table's category, measure and
        // flag.
        CallBreakdownTable(stats = stats, onClick = onOpenMeasure)

        Text("Your tabs", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        // Tab counts are kept under the lower-cased tab name.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Chips follow the customTabs order. A tab missing from tabCallCounts shows a count of
            // 0, for example "Leads (0)". The close icon has its own clickable, so tapping it
            // removes the tab instead of opening it.
            customTabs.forEach { tab ->
                InputChip(
                    selected = false,
                    onClick = { onOpenTab(tab) },
                    label = { Text("$tab (${tabCallCounts[tab.lowercase()] ?: 0})") },
                    trailingIcon = {
                        Icon(
                            Icons.Default.Close,
                            contentDescription = "Remove $tab",
                            modifier = Modifier.clickable { onRemoveTab(tab) },
                        )
                    },
                    modifier = Modifier.testTag("tab_$tab"),
                )
            }
        }
        // This is the only state held here. The caller sees the name only when Add is pressed.
        var newTab by remember { mutableStateOf("") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = newTab,
                onValueChange = { newTab = it },
                label = { Text("New tab") },
                singleLine = true,
                modifier = Modifier.weight(1f).testTag("new_tab_field"),
            )
            // Add is disabled for empty or spaces-only text. A name with leading or trailing
            // spaces is passed exactly as typed, and the field clears right after the callback.
            TextButton(
                onClick = { onAddTab(newTab); newTab = "" },
                enabled = newTab.isNotBlank(),
            ) { Text("Add") }
        }
    }
}

/** One figure with its label; a tap opens the calls behind it. */
@Composable
private fun StatTile(label: String, value: Int, onClick: () -> Unit) {
    // The fixed width makes tiles wrap into even rows. The test tag uses the label text as it
    // stands, for example "stat_No recording".
    Card(modifier = Modifier.width(96.dp).clickable(onClick = onClick).testTag("stat_$label")) {
        Column(modifier = Modifier.padding(10.dp)) {
            // The value prints through toString, so 1200 shows as 1200 with no separators.
            Text(value.toString(), fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = IbmPlexMonoFamily)
            Text(label, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
