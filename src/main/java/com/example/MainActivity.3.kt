package com.example

import android.annotation.SuppressLint
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudQueue
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import com.example.ui.CallViewModel

@SuppressLint("UnusedMaterial3ScaffoldPaddingParameter")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CallAssistApp(
    viewModel: CallViewModel,
    onLaunchDialer: (String) -> Unit
) {
    // The screen is an Int, and the title and body branches below both match on its raw values.
    val currentScreen by viewModel.currentDialerScreen.collectAsState()
    val isSyncing by viewModel.isSyncing.collectAsState()
    // The same remembered host instance feeds both SnackbarHost and the event collector.
    val snackbarHostState = remember { SnackbarHostState() }
    // Menu visibility is local UI state kept across recompositions but not in the view model, so
    // it resets when this composable leaves the composition.
    var showSyncMenu by remember { mutableStateOf(false) }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        snackbarHost = { SnackbarHost(snackbarHostState) },
        topBar = {
            TopAppBar(
                title = {
                    val title = when (currentScreen) {
                        0 -> "Dashboard"
                        4 -> "Settings"
                        else -> "Call Assist"
                    }
                    Text(
                        text = title,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                },
                actions = {
                    IconButton(onClick = { viewModel.openWebView(viewModel.webHomeUrl()) }, modifier = Modifier.testTag("top_web_button")) {
                        Icon(
                            imageVector = Icons.Default.Public,
                            contentDescription = "Dashboard",
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    Box {
                        // While a sync runs the button cancels it instead of opening the menu
                        IconButton(onClick = {
                            if (isSyncing) {
                                viewModel.cancelSync()
                            } else {
                                showSyncMenu = true
                            }
                        }, modifier = Modifier.testTag("sync_now_button")) {
                            Icon(
                                imageVector = if (isSyncing) Icons.Default.Stop else Icons.Default.CloudSync,
                                contentDescription = if (isSyncing) "Cancel Sync" else "Sync Now",
                                tint = if (isSyncing) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        // Placing the menu inside the same Box as the sync button anchors it under
                        // that button.
                        DropdownMenu(
                            expanded = showSyncMenu,
                            onDismissRequest = { showSyncMenu = false }
                        ) {
                            DropdownMenuItem(
                                text = { Text("Fetch 24 hrs of call logs") },
                                leadingIcon = { Icon(Icons.Default.History, contentDescription = null) },
                                onClick = {
                                    showSyncMenu = false
                                    viewModel.forceSyncCallLogsNow()
                                }
                            )
                            DropdownMenuItem(
                                text = { Text("Full backfill from 2025") },
                                leadingIcon = { Icon(Icons.Default.CloudQueue, contentDescription = null) },
                                onClick = {
                                    showSyncMenu = false
                                    viewModel.forceSyncCallLogsFullBackfill()
                                }
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        },
        floatingActionButton = {}
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // Only screens 0 and 5 draw a body. Any other value, including 4, leaves the content
            // area empty while the title still changes.
            when (currentScreen) {
                0 -> {
                    HomeScreen(
                        viewModel = viewModel,
                        onMakeCall = { viewModel.makeCallOrPromptSim(it) },
                        onMessageClick = { viewModel.navigateTo(DialerScreen.CONVERSATION) }
                    )
                }
                5 -> WebViewScreen(viewModel = viewModel)
            }
        }
    }

    // Keyed on Unit, so the event stream is collected once for as long as this composable stays in
    // the composition. Recomposition does not restart it.
    LaunchedEffect(Unit) {
        viewModel.dialerEvents.collect { event ->
            when (event) {
                is DialerEvent.PlaceCall -> {
                    // Starting the dialer is left to the caller through onLaunchDialer.
                    onLaunchDialer(event.number)
                }
                is DialerEvent.ShowToast -> {
                    // showSnackbar suspends until the snackbar is dismissed or times out. Events
                    // are collected one at a time, so a PlaceCall that arrives behind a toast
                    // waits until that snackbar ends.
                    snackbarHostState.showSnackbar(
                        message = event.message,
                        duration = SnackbarDuration.Short
                    )
                }
            }
        }
    }

}
