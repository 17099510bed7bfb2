/*
 * Shows every given call record as a card in a scrolling list, ordered by meeting date and then by
 * follow-up date, under a fixed title row, or shows an empty-state message when there are none.
 * FollowUpsTab sorts the input and lays out each card: the name, an optional meeting line, date
 * badges drawn by DateBadge, and tappable action items. Taps go back to the caller through
 * onCallClick for a whole card and onToggleActionItem for one action item. Nothing is changed
 * here, so the caller must pass an updated list for a change to appear.
 */
package com.example.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.WatchLater
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.CallRecordEntity

/**
 * Lists calls as cards, with card taps going to onCallClick and action-item taps going to
 * onToggleActionItem with the call id and item id. The list is read only and never mutated.
 */
@Composable
fun FollowUpsTab(
    calls: List<CallRecordEntity>,
    onCallClick: (CallRecordEntity) -> Unit,
    onToggleActionItem: (callId: Long, itemId: String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Calls with a meeting date come first, then those with a follow-up date; each group ordered by date
    val sorted = calls.sortedWith(
        compareBy(
            { it.meetingDate.isBlank() },
            { it.meetingDate },
            { it.nextFollowUpDate.isBlank() },
            { it.nextFollowUpDate }
        )
    )
    // The testTag lets UI tests find this list.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .testTag("follow_ups_tab"),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The title is a normal lazy item, so it always comes first and scrolls away with the
        // cards.
        item {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                Text(
                    text = "Scheduled Meetings & Follow-ups",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // sorted has the same size as calls, so this is the same as checking the input for
        // emptiness.
        if (sorted.isEmpty()) {
            item {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "No follow-ups scheduled",
                        fontSize = 13.sp,
                        color = Color.Gray
                    )
                }
            }
        } else {
            // Lazy keys must be unique. Two calls with the same id make LazyColumn throw. Keying
            // by id keeps each card's remembered values with its call when the sort order changes.
            itemsIndexed(sorted, key = { _, call -> call.id }) { _, call ->
                val successColor = MaterialTheme.colorScheme.tertiary
                // The theme's secondary colour is used for the follow-up badge.
                val warningColor = MaterialTheme.colorScheme.secondary

                // The whole card is clickable. The action-item rows inside it have their own click
                // handlers.
                Card(
                    modifier = Modifier.fillMaxWidth().clickable { onCallClick(call) },
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surface
                    ),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // weight(1f) gives this column the rest of the row's width, so a long
                            // name is cut off with an ellipsis instead of pushing past the card.
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(2.dp)
                            ) {
                                Text(
                                    text = call.displayName,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 15.sp,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                // Builds "Meeting: <date>". The line is skipped when the result is
                                // blank.
                                val dateRange = run {
                                    var acc = ""
                                    if (call.meetingDate.isNotBlank()) acc += "Meeting: ${call.meetingDate}"
                                    acc
                                }
                                if (dateRange.isNotBlank()) {
                                    Text(
                                        fontSize = 11.sp,
                                        color = Color.Gray,
                                        text = dateRange
                                    )

                                }

                            }

                        }

                        Spacer(Modifier.height(8.dp))
                        // Each flag is remembered and keyed on its source string, so it is worked
                        // out again only when that string changes. A call with a non-blank
                        // meetingDate shows the meeting text line and also the Reminder badge.
                        val hasNextFollowUp  = remember(call.nextFollowUpDate) { call.nextFollowUpDate.isNotBlank() }
                        val hasReminder  = remember(call.meetingDate) { call.meetingDate.isNotBlank() }
                        // With neither date set, this row and its trailing spacer are left out, so
                        // the card goes straight from the name to the action items.
                        if (hasNextFollowUp || hasReminder) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.Start),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The follow-up badge comes first. With both dates set, the row
                                // shows Follow up, then Reminder, 8dp apart and aligned to the
                                // start.
                                if (hasNextFollowUp ) {
                                    DateBadge(
                                        label = "Follow up",
                                        value = call.nextFollowUpDate,
                                        icon = Icons.Filled.WatchLater,
                                        bg = warningColor.copy(alpha = 0.1f),
                                        iconTint = warningColor,
                                        labelColor = warningColor,
                                        valueColor = warningColor
                                    )
                                }
                                // The Reminder badge shows meetingDate, not nextFollowUpDate.
                                if (hasReminder ) {
                                    DateBadge(
                                        label = "Reminder",
                                        value = call.meetingDate,
                                        icon = Icons.Filled.Notifications,
                                        bg = successColor.copy(alpha = 0.1f),
                                        iconTint = successColor,
                                        labelColor = successColor,
                                        valueColor = successColor
                                    )
                                }
                            }
                            // When both the badge row and action items are present, this 6dp plus
                            // the 6dp below leave a 12dp gap between them.
                            Spacer(Modifier.height(6.dp))
                        }

                        val hasActions = remember(call.actionItems) { call.actionItems.isNotEmpty() }
                        if (hasActions) {
                            Spacer(Modifier.height(6.dp))

                            // Items are drawn in list order. key(item.id) ties each row's
                            // composition to its id, so a reorder does not move state from one row
                            // to another.
                            call.actionItems.forEach { item ->
                                key(item.id) {
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable { onToggleActionItem(call.id, item.id) },
                                        verticalAlignment = Alignment.Top,
                                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                                    ) {
                                        // Every row uses the same icon and tint. No field of the
                                        // item other than id and task is read here.
                                        Icon(
                                            imageVector = Icons.Filled.CheckCircle,
                                            contentDescription = "Mark done",
                                            modifier = Modifier.size(14.dp).padding(top = 2.dp),
                                            tint = successColor
                                        )
                                        Text(
                                            text = item.task,
                                            fontSize = 12.sp,
                                            color = MaterialTheme.colorScheme.onSurface,
                                            lineHeight = 16.sp
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a small tinted rounded box with an icon, a small label and a bold value. The four colours
 * are passed in one by one, so a caller may tint the icon, label and value differently from the
 * background.
 */
@Composable
internal fun DateBadge(
    label: String,
    value: String,
    bg: Color,
    iconTint: Color,
    labelColor: Color,
    valueColor: Color,
    icon: ImageVector,
    modifier: Modifier = Modifier
) {
    Surface(
        color = bg,
        shape = RoundedCornerShape(6.dp),
        modifier = modifier
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label also serves as the icon's content description, so the icon has a spoken
            // name for accessibility services.
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(13.dp),
                tint = iconTint
            )
            // A fixed 5dp gap between the icon and the text column, in addition to the box's own
            // padding.
            Spacer(Modifier.width(5.dp))
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = label,
                    fontSize = 9.sp,
                    color = labelColor
                )
                // The value is held to one line and cut off with an ellipsis. The label above it
                // has no line limit.
                Text(
                    text = value,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    color = valueColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
