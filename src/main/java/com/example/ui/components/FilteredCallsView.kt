/*
 * Lists a filtered set of calls, with a header, a row of category chips, a search field and a lazy
 * list of call cards. The caller owns the list, the category, the query and the number filter, and
 * rebuilds this view as they change. The only thing this view keeps is which row has its TAG box
 * open. Each card shows the call's info block, then an action row for analysis, the number filter,
 * tagging and saving to contacts, then the tag box when that row is open. The tag box's callbacks
 * are wrapped so they also pass the call's id.
 */
package com.example.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import com.example.data.model.CallRecordEntity
import com.example.data.model.LeadTemperature

/**
 * Screen 6: the calls behind a dashboard figure or tab, with a search box and the category chips.
 * A row opens its call; its number narrows the list to that number; Tag unfolds the row's TAG box.
 */
@Composable
fun FilteredCallsView(
    category: CallFilterCategory,
    calls: List<CallRecordEntity>,
    query: String?,
    onQueryChange: (String) -> Unit,
    onClose: () -> Unit,
    onSelectCall: (CallRecordEntity) -> Unit,
    onAnalyze: (CallRecordEntity) -> Unit,
    onSelectCallId: (Long) -> Unit,
    onSetPersonal: (Long, Boolean) -> Unit,
    onSaveToContacts: (CallRecordEntity) -> Unit,
    onSetTemperature: (Long, LeadTemperature) -> Unit,
    customTabs: List<String>,
    onSetCustomTab: (Long, String) -> Unit,
    tabFilter: String?,
    uniqueOnly: Boolean,
    analyzingCallId: Long?,
    numberCounts: Map<String, Int>,
    onCreateTab: (Long, String) -> Unit,
    numberFilter: String?,
    onCategoryFilterChange: (CallFilterCategory) -> Unit,
    onNumberFilterChange: (String?) -> Unit,
) {
    // Turns an enum name into a label, for example NO_RECORDING into "No recording". The header
    // and the chips share it, so both read the same.
    val label = { c: CallFilterCategory -> c.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() } }
    // Holds the id of the one row whose TAG box is open, or null. Only one box can be open at a
    // time. Because it is kept by id, it stays with the call if the list reorders.
    var taggingId by remember { mutableStateOf<Long?>(null) }
    Column(modifier = Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
            // A tab filter names the list; otherwise the category does. A number filter follows it.
            val title = (tabFilter ?: label(category)) + (numberFilter?.let { " · $it" } ?: "")
            // For example, tab "Leads", number filter 98765 and uniqueOnly give "Leads · 98765 ·
            // one per number (3)". The count in brackets is calls.size.
            Text(
                text = title + (if (uniqueOnly) " · one per number" else "") + " (${calls.size})",
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
                modifier = Modifier.weight(1f),
            )
            // This button shows only while a number filter is set. It sends null through
            // onNumberFilterChange.
            if (numberFilter != null) {
                TextButton(onClick = { onNumberFilterChange(null) }) { Text("All numbers") }
            }
        }
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Every category gets a chip. A tap only reports the choice; the selection moves when
            // the caller passes the new category back.
            CallFilterCategory.entries.forEach { option ->
                FilterChip(
                    selected = option == category,
                    onClick = { onCategoryFilterChange(option) },
                    label = { Text(label(option)) },
                    modifier = Modifier.testTag("category_${option.name}"),
                )
            }
        }
        // A null query shows as empty text. Each keystroke goes to the caller, so the field shows
        // whatever value the caller hands back.
        OutlinedTextField(
            value = query.orEmpty(),
            onValueChange = onQueryChange,
            placeholder = { Text("Search name, number or details") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).testTag("calls_search"),
        )
        LazyColumn(
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying by call id keeps row state and scroll position in place when calls are added
            // or removed. Ids must be unique within the list, or LazyColumn throws.
            itemsIndexed(calls, key = { _, call -> call.id }) { index, call ->
                Card(modifier = Modifier.fillMaxWidth().testTag("call_row_${call.id}")) {
                    // Ticking an item is done on the call's page, so an item tap opens the call.
                    Column(modifier = Modifier.fillMaxWidth().clickable { onSelectCall(call) }) {
                        // The row's info block is built from the call and its index and then
                        // invoked in place. Its callback's id goes to onSelectCallId, and its
                        // second argument is ignored.
                        CallInfoColumnContent(call, index) { callId, _ -> onSelectCallId(callId) }.run { invoke() }
                    }
                    Row(
                        modifier = Modifier.padding(horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A spinner marks the call under analysis. Otherwise Analyse appears only
                        // for a call with a non-blank recording, so a call without one gets no
                        // button.
                        if (analyzingCallId == call.id) {
                            CircularProgressIndicator(Modifier.padding(8.dp).size(16.dp), strokeWidth = 2.dp)
                        } else if (!call.recordingUri.isNullOrBlank()) {
                            TextButton(onClick = { onAnalyze(call) }) { Text(if (call.isAnalyzed) "Re-analyse" else "Analyse") }
                        }
                        // The number narrows the list to that number's calls.
                        TextButton(onClick = { onNumberFilterChange(call.phoneNumber) }, modifier = Modifier.testTag("row_number_${call.id}")) {
                            Text(call.phoneNumber)
                        }
                        // Tapping Tag on the open row closes it, and tapping Tag on another row
                        // moves the box there.
                        TextButton(onClick = { taggingId = if (taggingId == call.id) null else call.id }) { Text("Tag") }
                        TextButton(onClick = { onSaveToContacts(call) }) { Text("Save to contacts") }
                    }
                    if (taggingId == call.id) {
                        Column(modifier = Modifier.padding(8.dp)) {
                            // The count is looked up by the normalised number, falling back to the
                            // raw number when normalising gives blank. A number with no entry
                            // passes null.
                            ClientTagBox(
                                call = call,
                                callCount = numberCounts[CallRecordEntity.normalizeNumber(call.phoneNumber).ifBlank { call.phoneNumber }],
                                customTabs = customTabs,
                                onSetTemperature = { onSetTemperature(call.id, it) },
                                onSetPersonal = { onSetPersonal(call.id, it) },
                                onSetCustomTab = { onSetCustomTab(call.id, it) },
                                onCreateTab = { onCreateTab(call.id, it) },
                            )
                        }
                    }
                }
            }
            // This comes after the items, so when the list is empty the message is its only item.
            if (calls.isEmpty()) {
                item { Text("No calls", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
        }
    }
}
