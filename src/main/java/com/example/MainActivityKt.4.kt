package com.example

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.appinfo.AppUpdate
import com.example.data.model.CallFilterCategory
import com.example.data.model.CallMeasure
import com.example.data.model.DateFilterRange
import com.example.data.model.UserProfile
import com.example.ui.CallViewModel

// Banner row announcing an available update, with a button that starts its download.
@Composable
fun updateBannerContent(
    viewModel: CallViewModel,
    updateAvailable: State<AppUpdate.Result.Available?>,
) {
      Row(
          modifier =
              Modifier
                  .fillMaxWidth()
                  .padding(horizontal = 12.dp, vertical = 8.dp),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.Start,
      ) {
        // Weight 1f lets the text take all the width left over, which keeps the Update button at
        // the row's end however long the notes are.
        Column(modifier = Modifier.weight(1f)) {
          // Throws if availableUpdate yields null, so this banner must only be composed while an
          // update is available.
          val available = updateAvailableValue(updateAvailable)!!
          Text(
              text = "New Version ${available.versionName} Available!",
              fontWeight = FontWeight.Bold,
              fontSize = 13.sp,
              color = MaterialTheme.colorScheme.onPrimaryContainer,
          )
          // Blank or whitespace-only notes add no second line, so the banner stays a single title
          // line.
          if (updateAvailableValue(updateAvailable)!!.notes.isNotBlank()) {
            val available_0 = updateAvailableValue(updateAvailable)!!
            val notes = available_0.notes
            Text(
                text = notes,
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.8f),
            )
          }
        }
        Spacer(modifier = Modifier.width(8.dp))
        // Keyed on the State holder rather than its value, so the lambda stays stable across
        // recompositions and reads the current update (and its apkUrl) only when clicked.
        val onDownloadClick: () -> Unit =
            remember(viewModel, updateAvailable) {
              {
                val available = updateAvailableValue(updateAvailable)!!
                viewModel.downloadUpdate(available.apkUrl)
              }
            }
        Button(
            onClick = onDownloadClick,
            shape = RoundedCornerShape(8.dp),
            content = { Text(text = "Update") },
        )
      }
}

fun onDateFilterRangeSelected(viewModel: CallViewModel, range: DateFilterRange) {
    viewModel.setDateFilterRange(range)
}

fun onCategoryOpened(viewModel: CallViewModel, category: CallFilterCategory) {
    viewModel.openFilteredCalls(category)
}

fun emptyAction() {
}

fun onCategoryOpenedUnique(viewModel: CallViewModel, category: CallFilterCategory) {
    viewModel.openFilteredCalls(category, uniqueOnly = true)
}

fun onTabOpened(viewModel: CallViewModel, tab: String) {
    // A tab always opens the ALL category with one entry per number, limited to that tab.
    viewModel.openFilteredCalls(CallFilterCategory.ALL, customTab = tab, uniqueOnly = true)
}

fun onMeasureOpened(viewModel: CallViewModel, category: CallFilterCategory, measure: CallMeasure, unique: Boolean) {
    // Unlike the plain category openers, uniqueness here follows the caller's flag.
    viewModel.openFilteredCalls(category, uniqueOnly = unique, measure = measure)
}

fun onCustomTabAdded(viewModel: CallViewModel, name: String) {
    viewModel.addCustomTab(name)
}

fun onCustomTabRemoved(viewModel: CallViewModel, name: String) {
    viewModel.removeCustomTab(name)
}

fun onProfileSaved(viewModel: CallViewModel, profile: UserProfile) {
    viewModel.saveProfile(profile)
}

fun launchFolderPicker(folderPickerLauncher: ManagedActivityResultLauncher<Uri?, Uri?>) {
    // A null input gives the picker no starting location; the chosen folder, or null on cancel,
    // arrives in the launcher's result callback.
    folderPickerLauncher.launch(null)
}

fun logout(viewModel: CallViewModel) {
    viewModel.logout()
}

fun navigateToSettings(viewModel: CallViewModel) {
    viewModel.navigateTo(5)
}

fun shareYesterdaySummary(viewModel: CallViewModel) {
    viewModel.shareYesterdaySummary()
}

fun shareApk(viewModel: CallViewModel) {
    viewModel.shareApk()
}

fun emailApk(viewModel: CallViewModel) {
    viewModel.emailApk()
}

fun shareDownloadLink(viewModel: CallViewModel) {
    viewModel.shareDownloadLink()
}

fun checkForUpdate(viewModel: CallViewModel) {
    viewModel.checkForUpdate()
}

fun downloadUpdateFromUrl(viewModel: CallViewModel, url: String) {
    viewModel.downloadUpdate(url)
}

fun dismissUpdate(viewModel: CallViewModel) {
    viewModel.dismissUpdate()
}

fun testWebConnection(viewModel: CallViewModel) {
    viewModel.testWebConnection()
}
