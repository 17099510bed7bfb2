package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.data.model.CallRecordEntity
import com.example.data.repository.CallRepository
import com.example.data.web.WebApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class CallViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = CallRepository(application)
    private val webApi = WebApi(application)
    private val _selectedCall = MutableStateFlow<CallRecordEntity?>(null)

    /** Polls the server's analysis status for [call] until it is done, fails, or a six-minute deadline passes. */
    private suspend fun followAnalysis(call: CallRecordEntity) {
        // 6 * 60 * 1000 = 360,000 ms.
        val deadline = System.currentTimeMillis() + 6 * 60 * 1000L   // give up after 6 minutes
        while (System.currentTimeMillis() < deadline) {
            // The delay runs before each poll, so the first status arrives after 10 s, and a poll
            // can still run up to 10 s past the deadline.
            delay(10_000)   // check every 10 s
            when (val check = webApi.analysisStatus(call.webCallId())) {
                is WebApi.Result.Success -> {
                    val (status, message) = check.value
                    if (status == "done") {
                        // Sync with the web, then reload the call and show it.
                        repository.pushToWeb(getApplication())
                        val fresh = repository.getCallById(call.id)
                        withContext(Dispatchers.Main) {
                            // The user may have picked another call while polling, so the
                            // selection is replaced only if it is still this call. A null reload
                            // leaves the selection unchanged.
                            if (_selectedCall.value?.id == call.id && fresh != null) _selectedCall.value = fresh
                            setProgress(call.id, "done", "Analysed. The summary is below.")
                        }
                        return
                    }
                    // Both are final, so the server's own message is shown as is.
                    if (status == "failed" || status == "not_requested") {
                        withContext(Dispatchers.Main) { setProgress(call.id, status, message) }
                        return
                    }
                    // Any other status is treated as still in progress and polling continues.
                    withContext(Dispatchers.Main) { setProgress(call.id, status, message) }
                }
                is WebApi.Result.SignedOut -> {
                    withContext(Dispatchers.Main) { setProgress(call.id, "failed", "Signed out. Sign in again, then tap Analyse.") }
                    return
                }
                is WebApi.Result.Failure -> {
                    // Keep trying until the deadline instead of giving up.
                    withContext(Dispatchers.Main) { setProgress(call.id, "retrying", "Cannot reach the server: ${check.message}. Still trying.") }
                }
            }
        }
        withContext(Dispatchers.Main) { setProgress(call.id, "failed", "Not finished after 6 minutes. The server keeps trying; check this call again later.") }
    }

}
