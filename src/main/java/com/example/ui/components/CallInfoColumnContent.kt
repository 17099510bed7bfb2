/*
 * Renders the body of one call record's card with Jetpack Compose. The body has a header row (the
 * 1-based position, the display name, a one-line contact summary and a temperature chip), then a
 * row of optional meeting and follow-up date badges, then up to three action items with tappable
 * status icons. CallInfoColumnContent holds the record, its index and a toggle callback, and its
 * invoke method draws the layout. LeadTemperatureChip and ActionItemIcon are separate composables
 * that invoke uses for the chip and the item icons. A tap on an item only reports ids to the
 * callback, so the display changes only when the caller supplies an updated record.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.ActionItem
import com.example.data.model.CallRecordEntity
import com.example.data.model.LeadTemperature
import com.example.ui.theme.WebCold
import com.example.ui.theme.WebColdBg
import com.example.ui.theme.WebHot
import com.example.ui.theme.WebHotBg
import com.example.ui.theme.WebOk
import com.example.ui.theme.WebWarm
import com.example.ui.theme.WebWarmBg

/**
 * index is zero-based and is shown as index + 1. onToggleActionItem receives the record's id first
 * and the action item's id second.
 */
internal class CallInfoColumnContent(
    private val call: CallRecordEntity,
    private val index: Int,
    private val onToggleActionItem: (Long, String) -> Unit
) {
    @Composable
    fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The 17.dp minimum width combined with end alignment gives short numbers a common
                // column width, so the names beside them start at the same offset; longer numbers
                // widen past it.
                Text(
                    text = "${index + 1}",
                    modifier = Modifier.widthIn(min = 17.dp),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.End,
                    maxLines = 1
                )
                Spacer(Modifier.width(7.dp))

                // Weight 1f gives this column whatever width the number and the chip leave. The
                // chip therefore stays at the row's end, and long names or contact lines are cut
                // with an ellipsis instead of pushing the chip out.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Text(
                        text = call.displayName,
                        fontWeight = FontWeight.Bold,
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )

                    // Non-blank lead details, then phone number and details, each joined with its own separator
                    val details = listOf(
                        call.requirement,
                        call.productService,
                        call.budget
                    ).filter { it.isNotBlank() }.joinToString(" · ")
                    // Worked example: requirement "Website", a blank productService and budget
                    // "5k" give details "Website · 5k". With phone "123" the line reads "123 •
                    // Website · 5k". Blank parts are dropped before joining, so no separator is
                    // left dangling.
                    val contact = listOf(
                        call.phoneNumber,
                        details
                    ).filter { it.isNotBlank() }.joinToString(" • ")
                    Text(
                        text = contact,
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The chip sits outside the weighted column, so it keeps its natural width.
                LeadTemperatureChip(call.temperature)
            }

            // The row is composed even when both dates are blank, in which case it has no
            // children.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                if (call.meetingDate.isNotBlank()) {
                    // Both badges carry weight 1f, so when both dates are present they split the
                    // row equally, and a single badge fills the whole row.
                    DateBadge(
                        label = "Meeting",
                        value = call.meetingDate,
                        bg = Color(0xFFE8F8F5),
                        iconTint = Color(0xFF27AE60),
                        labelColor = Color(0xFF1E8449),
                        valueColor = Color(0xFF196F3D),
                        icon = Icons.Default.EventAvailable,
                        modifier = Modifier.weight(1f)
                    )
                }
                if (call.nextFollowUpDate.isNotBlank()) {
                    DateBadge(
                        label = "Follow Up",
                        value = call.nextFollowUpDate,
                        bg = Color(0xFFFEF9E7),
                        iconTint = Color(0xFFD4AC0D),
                        labelColor = Color(0xFFB7950B),
                        valueColor = Color(0xFF7D6608),
                        icon = Icons.Default.CalendarToday,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
            if (call.actionItems.isNotEmpty()) {
                // Shows at most the first three action items
                Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    call.actionItems.take(3).forEach { item ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Nothing is changed here. The callback gets call.id and item.id, and
                            // the icon's state comes only from item.isCompleted in the record that
                            // was passed in.
                            IconButton(
                                onClick = { onToggleActionItem(call.id, item.id) },
                                modifier = Modifier.size(20.dp)
                            ) {
                                ActionItemIcon(item)
                            }
                            Spacer(Modifier.width(5.dp))
                            // Completed tasks use the outline colour and normal weight, and open
                            // tasks use onSurface and medium weight, so finished work looks muted.
                            Text(
                                text = item.task,
                                fontSize = 11.sp,
                                lineHeight = 15.sp,
                                color = if (item.isCompleted) MaterialTheme.colorScheme.outline else MaterialTheme.colorScheme.onSurface,
                                fontWeight = if (item.isCompleted) FontWeight.Normal else FontWeight.Medium,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        }
    }
}

/** The lead's temperature as a small tinted label, in the TAG box's colours. */
@Composable
internal fun LeadTemperatureChip(temperature: LeadTemperature) {
    // This when has no else branch, so it must cover every LeadTemperature value, and the compiler
    // rejects a new constant until it is given a colour pair here.
    val (fg, bg) = when (temperature) {
        LeadTemperature.HOT -> WebHot to WebHotBg
        LeadTemperature.WARM -> WebWarm to WebWarmBg
        LeadTemperature.COLD -> WebCold to WebColdBg
    }
    // RoundedCornerShape(50) means 50 percent corners, which gives the label fully rounded pill
    // ends.
    Surface(color = bg, shape = RoundedCornerShape(50)) {
        // The enum name is lowercased and then its first character is uppercased, so HOT is shown
        // as "Hot".
        Text(
            text = temperature.name.lowercase().replaceFirstChar { it.uppercase() },
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = fg,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/** A ticked circle for a completed action item, an empty one for an open item. */
@Composable
internal fun ActionItemIcon(item: ActionItem) {
    // All three properties switch on isCompleted. A completed item gets a check icon, the WebOk
    // tint and the description "Done". An open item gets an empty circle, the outline tint and
    // "Mark done", which screen readers announce as the action a tap performs.
    Icon(
        imageVector = if (item.isCompleted) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
        contentDescription = if (item.isCompleted) "Done" else "Mark done",
        modifier = Modifier.size(16.dp),
        tint = if (item.isCompleted) WebOk else MaterialTheme.colorScheme.outline
    )
}
