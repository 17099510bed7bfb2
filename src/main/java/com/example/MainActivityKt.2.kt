package com.example

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.SyncScope
import com.example.ui.CallViewModel

@Composable
fun syncIcon(isSyncing: State<Boolean>) {
        // While a sync is running, show the progress spinner with a close icon over it.
        if (isSyncingValue(isSyncing)) {
            // Centering the 12dp close icon inside the 20dp spinner makes the spinner itself read
            // as the stop control.
            Box(contentAlignment = Alignment.Center) {
                androidx.compose.material3.CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp
                )
                Icon(Icons.Default.Close, "Stop sync", Modifier.size(12.dp))
            }
        } else Icon(Icons.Default.Refresh, "Sync")
}

/**
 * Hiding is the same as setting the menu flag to false.
 */
fun hideSyncMenu(showSyncMenu: MutableState<Boolean>) { setShowSyncMenu(showSyncMenu, false) }

@Composable
fun ColumnScope.syncMenuItems(viewModel: CallViewModel, showSyncMenu: MutableState<Boolean>) {
        // Each item hides the menu before starting the sync, so the menu closes whatever syncCalls
        // does next.
        SyncMenuItem(
            title = "Sync calls",
            subtitle = "Last 7 days · with recordings",
            testTag = "sync_calls_recent",
            onClick = { setShowSyncMenu(showSyncMenu, false); viewModel.syncCalls(SyncScope.RECENT) }
        )
        HorizontalDivider()
        // SyncScope.FULL covers more than RECENT, which is why its subtitle warns that it is
        // slower.
        SyncMenuItem(
            title = "Sync since last month",
            subtitle = "Slower - fills This month and Last month",
            testTag = "sync_calls_full",
            onClick = { setShowSyncMenu(showSyncMenu, false); viewModel.syncCalls(SyncScope.FULL) }
        )
    
}

/**
 * Only screens 0 and 4 have tabs, so any other current screen leaves both items unselected.
 */
@Composable
fun BottomNavigationBar(viewModel: CallViewModel, currentScreen: State<Int>) {
    NavigationBar(
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        NavigationBarItem(
            selected = currentScreenValue(currentScreen) == 0,
            onClick = { viewModel.navigateTo(0) },
            icon = {
                Icon(
                    if (currentScreenValue(currentScreen) == 0) Icons.Default.Assessment else Icons.Outlined.Assessment,
                    "Dashboard"
                )
            },
            label = { Text("Dashboard") },
            modifier = Modifier.testTag("nav_dashboard")
        )
        // Settings is screen index 4, not 1. The selected flag, the filled icon and navigateTo
        // must all use the same index, or the tab highlights the wrong screen.
        NavigationBarItem(
            selected = currentScreenValue(currentScreen) == 4,
            onClick = { viewModel.navigateTo(4) },
            icon = {
                Icon(
                    if (currentScreenValue(currentScreen) == 4) Icons.Default.Settings else Icons.Outlined.Settings,
                    "Settings"
                )
            },
            label = { Text("Settings") },
            modifier = Modifier.testTag("nav_settings")
        )
    }
}
