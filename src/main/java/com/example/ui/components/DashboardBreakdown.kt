/*
 * Renders the dashboard's call breakdown card: a grid of per-category counts, then a talk-time
 * summary line and a footnote. CallBreakdownTable walks a fixed list of five categories and looks
 * each one up in stats.tabBreakdowns. It builds each row from a label followed by five value
 * cells: NumberCell for counts that can be tapped and DashCell for columns that do not apply. The
 * columns line up only because every row and the header use the same weights: 1.7 for the label
 * and 1 for each value cell. Nothing is remembered between recompositions, and every tap is passed
 * straight to the caller's onClick.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.CallBreakdown
import com.example.data.model.CallFilterCategory
import com.example.data.model.CallMeasure
import com.example.data.model.DashboardStats
import com.example.ui.theme.IbmPlexMonoFamily
import com.example.ui.theme.WebCold
import com.example.ui.theme.WebHot
import com.example.ui.theme.WebInk
import com.example.ui.theme.WebOk
import com.example.ui.theme.WebSunk
import com.example.ui.theme.WebWarm

/**
 * The call breakdown as one table: category rows (Incoming / Missed /
 * Outgoing / Not conn. / Total) x columns (Calls / Unique / Work / Rec. /
 * Analysis). Rec./Analysis only apply to Incoming, Outgoing and Total; the
 * other rows show a dash there.
 *
 * Each number is tappable -> opens the matching call list.
 */
@Composable
fun CallBreakdownTable(
    stats: DashboardStats,
    onClick: (CallFilterCategory, CallMeasure, Boolean) -> Unit
) {

    // (category, label, accent colour)
    val rows = listOf(
        Triple(CallFilterCategory.INCOMING, "Incoming", WebOk),
        Triple(CallFilterCategory.MISSED, "Missed", WebHot),
        Triple(CallFilterCategory.OUTGOING, "Outgoing", WebCold),
        Triple(CallFilterCategory.NOT_CONNECTED, "Not conn.", WebWarm),
        Triple(CallFilterCategory.ALL, "Total", WebInk),
    )

    // The testTag gives UI tests a stable handle for finding this card in the semantics tree.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("call_breakdown_table"),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp)) {
            // Header row
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This blank header sits over the label column. Its 1.7 weight must match the
                // label Text's weight, or every column to its right shifts out of line with the
                // data.
                HeaderCell("", weight = 1.7f, align = TextAlign.Start)
                // Each remaining header uses the default weight of 1, which matches the weight(1f)
                // used by NumberCell and DashCell.
                HeaderCell("Calls")
                HeaderCell("Unique")
                HeaderCell("Work")
                HeaderCell("Rec.")
                HeaderCell("Analysis")
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // Each Triple is destructured into its category, row label and accent colour, so the
            // order of the list sets the top-to-bottom order of the rows.
            rows.forEach { (cat, label, accent) ->
                val c = stats.tabBreakdowns[cat] ?: CallBreakdown()
                // isTotal picks out the ALL row, which gets a bold label, bold numbers and a
                // sunken background.
                val isTotal = cat == CallFilterCategory.ALL
                // showAI is true only for INCOMING, OUTGOING and ALL, which are the rows that fill
                // the Rec. and Analysis columns.
                val showAI = cat == CallFilterCategory.INCOMING ||
                    cat == CallFilterCategory.OUTGOING || isTotal
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (isTotal) Modifier.background(WebSunk, RoundedCornerShape(6.dp)) else Modifier),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        label,
                        modifier = Modifier.weight(1.7f).padding(start = 4.dp),
                        color = accent,
                        fontSize = 13.sp,
                        fontWeight = if (isTotal) FontWeight.Bold else FontWeight.SemiBold,
                    )
                    // Calls and Unique both pass CallMeasure.ALL, and only the Boolean tells them
                    // apart. For example, tapping Missed/Unique calls onClick(MISSED, ALL, true),
                    // while tapping Missed/Calls calls onClick(MISSED, ALL, false).
                    NumberCell(c.calls, isTotal) { onClick(cat, CallMeasure.ALL, false) }
                    NumberCell(c.unique, isTotal) { onClick(cat, CallMeasure.ALL, true) }
                    NumberCell(c.work, isTotal) { onClick(cat, CallMeasure.WORK, false) }
                    // Whichever branch runs, the row always ends with two more cells, so every row
                    // has six cells to match the six headers.
                    if (showAI) {
                        NumberCell(c.recording, isTotal) { onClick(cat, CallMeasure.RECORDING, false) }
                        NumberCell(c.analysis, isTotal) { onClick(cat, CallMeasure.ANALYSIS, false) }
                    } else {
                        // Dash cells cannot be tapped, so the Missed and Not conn. rows send no
                        // callback for these two columns.
                        DashCell()
                        DashCell()
                    }
                }
            }
            HorizontalDivider(
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.outlineVariant,
            )
            // SpaceBetween pushes the total to the left edge and the average to the right edge on
            // the same line.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 4.dp, top = 6.dp, end = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Both durations are formatted by stats.formatTime, so any change to the display
                // format happens there rather than here.
                Text(
                    "Total talk time  ${stats.formatTime(stats.totalDuration)}",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "Average  ${stats.formatTime(stats.avgDuration)}",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Text(
                "Average counts connected calls only. Work leaves out personal calls. " +
                    "Analysis: calls analysed by AI - only those you ask for (paid per call). " +
                    "Tap any number to see those calls.",
                modifier = Modifier.padding(start = 4.dp, top = 4.dp, end = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.5.sp,
                lineHeight = 14.sp,
            )
        }
    }
}

/**
 * The RowScope receiver is what makes Modifier.weight available here, so this can only be called
 * inside a Row.
 */
@Composable
private fun RowScope.HeaderCell(text: String, weight: Float = 1f, align: TextAlign = TextAlign.Center) {
    Text(
        text,
        modifier = Modifier
            .weight(weight)
            .padding(vertical = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = align,
    )
}

/**
 * The whole weighted Box is clickable, and its minimum height of 36dp makes the touch target
 * larger than the digits alone.
 */
@Composable
private fun RowScope.NumberCell(value: Int, bold: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .weight(1f)
            .heightIn(min = 36.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            value.toString(),
            color = if (value == 0) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                MaterialTheme.colorScheme.primary
            },
            fontSize = 15.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium,
            fontFamily = IbmPlexMonoFamily,
        )
    }
}

/**
 * This placeholder takes the same weight of 1 as a number cell, but it has no click handler and no
 * minimum height.
 */
@Composable
private fun RowScope.DashCell() {
    Text(
        "–",
        modifier = Modifier.weight(1f),
        color = Color.Gray,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
    )
}
