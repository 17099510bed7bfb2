/*
 * Shows the app's runtime permissions and its background-running setup as rows, each either marked
 * granted or offering a button that asks for it. permissionItems builds the rows from the required
 * list, then the optional list, then one background row, reading each grant from the system at
 * that moment. PermissionsScreen caches that list under a counter that is bumped on every resume,
 * every permission-request answer and every finished background step, so the rows change only
 * after one of those events. A row tap goes to the background helper, to a consent dialog for the
 * call log on first setup, or straight to the system request. missingRuntimePermissions lets other
 * code test the required grants without the screen.
 */
package com.example.ui.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.data.sync.BackgroundSetup
import com.example.ui.theme.WebOk

/** Key of the background-running row, which is not a runtime permission. */
private const val BACKGROUND_KEY = "background"

/** Recordings are audio files: read through READ_MEDIA_AUDIO from Android 13, storage before. */
private fun audioPermission(): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO
    else Manifest.permission.READ_EXTERNAL_STORAGE

/** Without these the app has no calls, names or recordings to work on. */
private fun requiredPermissions(): List<String> =
    listOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS, audioPermission())

/** Each of these serves one job of its own; the app runs without them. */
private fun optionalPermissions(): List<String> = listOfNotNull(
    Manifest.permission.WRITE_CONTACTS,
    Manifest.permission.RECORD_AUDIO,
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.POST_NOTIFICATIONS else null,
)

/**
 * Maps a permission to its row's icon, title and purpose. The else branch is where the audio
 * permission lands, whichever of the two names audioPermission returns for this Android version;
 * any other unlisted permission would get the same recordings label.
 */
private fun permissionLabel(permission: String): PermissionLabel = when (permission) {
    Manifest.permission.READ_CALL_LOG -> PermissionLabel(Icons.Default.History, "Call log", "Lists your calls as leads.")
    Manifest.permission.READ_CONTACTS -> PermissionLabel(Icons.Default.Contacts, "Contacts", "Shows the names of callers you saved.")
    Manifest.permission.WRITE_CONTACTS -> PermissionLabel(Icons.Default.PersonAdd, "Save contacts", "Saves a caller to your contacts when you ask.")
    Manifest.permission.RECORD_AUDIO -> PermissionLabel(Icons.Default.Mic, "Microphone", "Records your spoken summary of a call.")
    Manifest.permission.POST_NOTIFICATIONS -> PermissionLabel(Icons.Default.Notifications, "Notifications", "Shows the call listener and the daily briefing.")
    else -> PermissionLabel(Icons.Default.LibraryMusic, "Call recordings", "Finds the recording of each call on this phone.")
}

/**
 * Reads the current grant from the system on each call; nothing is cached here, so callers decide
 * when to read again.
 */
private fun isGranted(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/** The required runtime permissions not granted yet; empty once the app can do its jobs. */
fun missingRuntimePermissions(context: Context): List<String> =
    requiredPermissions().filterNot { isGranted(context, it) }

/** Every permission row with its state, then the background-running row. */
private fun permissionItems(context: Context): List<PermissionItemInfo> {
    // Kept in a variable so that each row's isMandatory is a membership test against the same list
    // that leads the output.
    val required = requiredPermissions()
    // Order of the result: the three required permissions, then the optional ones (two below
    // Android 13, three from it with notifications), then the background row last. On Android 13,
    // for instance, that makes seven rows.
    return (required + optionalPermissions()).map { permission ->
        val label = permissionLabel(permission)
        // Only key, title, description, icon and the two flags are set for permission rows; their
        // button and granted texts come from PermissionItemInfo's defaults.
        PermissionItemInfo(
            key = permission,
            title = label.title,
            description = label.subtitle,
            icon = label.icon,
            isMandatory = permission in required,
            isGranted = isGranted(context, permission),
        )
    } + PermissionItemInfo(
        key = BACKGROUND_KEY,
        title = "Run in the background",
        description = "Keeps the call listener going when the app is closed.",
        icon = Icons.Default.BatteryChargingFull,
        isMandatory = true,
        isGranted = BackgroundSetup.isOk(context),
        isActionOnly = true,
        actionText = "Allow",
        grantedText = "Allowed",
    )
}

/**
 * The runtime permissions the app's jobs use and the background setup, each with its state and a
 * way to grant it, plus the phone brand's recording steps. The states are read again whenever the
 * app returns here, e.g. from system settings. [isFirstTime] asks for consent before the call log
 * is first requested.
 */
@Composable
fun PermissionsScreen(onContinue: () -> Unit, isFirstTime: Boolean) {
    // Used both to read the grants and to start the background step.
    val context = LocalContext.current
    // Bumped on every resume and every answer, so the rows read the grants again.
    var checks by remember { mutableIntStateOf(0) }
    // The observer is tied to this composition's lifecycle owner.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a different owner starts a fresh registration. The returned value is
    // what the effect runs on disposal, and it is given the same owner and observer.
    DisposableEffect(lifecycleOwner) {
        // Only ON_RESUME counts: coming back, e.g. from system settings, bumps checks so the rows
        // are rebuilt.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) checks++ }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // The result map is ignored. The callback only bumps checks, and the rows then read every
    // grant from the system again, which also picks up a denial.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { checks++ }
    // Holds the permission waiting behind the consent dialog; null means no dialog is shown.
    var awaitingConsent by remember { mutableStateOf<String?>(null) }
    // True while the background help dialog is open.
    var showBackgroundHelp by remember { mutableStateOf(false) }
    // Starts at the detected brand and changes only through the guide's selection; it lives in
    // this composition and nothing here stores it.
    var brand by remember { mutableStateOf(detectPhoneBrand()) }
    // Rebuilt only when checks changes. Example: checks going from 0 to 1 after a resume re-runs
    // permissionItems, and a Contacts permission allowed in settings then reads as granted.
    val items = remember(checks) { permissionItems(context) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
            .testTag("permissions_screen"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // isFirstTime picks the heading and, below, whether the call log goes through consent.
        Text(if (isFirstTime) "Set up CallAssist" else "Permissions", style = MaterialTheme.typography.headlineSmall)
        Text(
            "CallAssist works from this phone's calls. Grant what it needs below; the required ones are marked.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp,
        )
        // One row per item, in permissionItems order; each tap is routed by the kind of item.
        items.forEach { item ->
            PermissionRow(item) {
                // The branches are checked in order: the background row first, then the
                // first-setup call log, then everything else as a one-permission system request.
                // So on first setup tapping Call log opens the consent dialog, while on a later
                // visit it asks the system at once.
                when {
                    // The help dialog opens only when askRunInBackground returns true; otherwise
                    // the row keeps its state until the next resume rereads it.
                    item.isActionOnly -> if (askRunInBackground(context)) showBackgroundHelp = true
                    isFirstTime && item.key == Manifest.permission.READ_CALL_LOG -> awaitingConsent = item.key
                    else -> launcher.launch(arrayOf(item.key))
                }
            }
        }
        Text("Recording and background steps for your phone", fontWeight = FontWeight.SemiBold)
        // The brand picked here changes only the guide shown on this screen.
        PhoneBrandGuide(selectedKey = brand, onSelect = { brand = it })
        Spacer(Modifier.height(4.dp))
        // Continue does not look at the rows; what happens with missing grants is up to
        // onContinue.
        Button(onClick = onContinue, modifier = Modifier.fillMaxWidth().height(48.dp).testTag("permissions_continue")) {
            Text("Continue")
        }
    }

    // Allow clears the dialog and then asks the system for the stored permission; Not now clears
    // it without asking, so the row keeps its button.
    awaitingConsent?.let { permission ->
        ConsentDialog(
            onAllow = { awaitingConsent = null; launcher.launch(arrayOf(permission)) },
            onNotNow = { awaitingConsent = null },
        )
    }
    // Done bumps checks so the background row rereads BackgroundSetup.isOk at once; a plain
    // dismiss leaves the rows as they are until the next resume.
    if (showBackgroundHelp) {
        BackgroundHelpDialog(onDone = { showBackgroundHelp = false; checks++ }, onDismiss = { showBackgroundHelp = false })
    }
}

/** One permission: icon, title (marked when required), what it is for, then its state or button. */
@Composable
private fun PermissionRow(item: PermissionItemInfo, onGrant: () -> Unit) {
    // The text column takes the remaining width through weight(1f), so a long description wraps
    // instead of pushing the state or button off the row.
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Icon(item.icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // Required rows get the suffix, e.g. "Call log (required)"; the background row is
            // marked required too.
            Text(if (item.isMandatory) "${item.title} (required)" else item.title, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            Text(item.description, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        // A granted row shows its granted text and no button, so it cannot be tapped again from
        // here.
        if (item.isGranted) {
            Text(item.grantedText, color = WebOk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        } else {
            // The test tag carries the item key, e.g. grant_background, or grant_ followed by the
            // full permission name such as android.permission.READ_CALL_LOG.
            OutlinedButton(onClick = onGrant, modifier = Modifier.testTag("grant_${item.key}")) { Text(item.actionText) }
        }
    }
}
