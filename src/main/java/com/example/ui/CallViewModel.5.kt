package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.UserProfile
import com.example.data.repository.CallRepository
import com.example.data.repository.UserProfileRepository
import com.example.data.web.UserTagStore
import com.example.data.web.WebApi
import com.example.data.web.WebSessionStore
import com.example.ui.components.VerifyState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class CallViewModel(application: Application) : AndroidViewModel(application) {

    private val userProfileRepository: UserProfileRepository
    private val webSession: WebSessionStore
    private val webApi: WebApi
    private val userTags: UserTagStore
    private val userProfile: StateFlow<UserProfile>
    private val _searchQuery: MutableStateFlow<String>
    private val _statusMessage: MutableStateFlow<String>
    private val repository: CallRepository

    // Number of calls per custom tab, keyed by the lowercased tab name.
    val tabCallCounts: StateFlow<Map<String, Int>>

    val verifyInfo: StateFlow<WebApi.VerifyInfo>
    val verifyState: StateFlow<VerifyState>
    val verifyLater: StateFlow<Boolean>
    val verifyOpen: StateFlow<Boolean>

    fun markCallAsPersonal(callId: Long, isPersonal: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            val call = repository.getCallById(callId)
            if (call != null) {
                // Remember the number as user-tagged before updating its calls.
                userTags.mark(call.phoneNumber)
                // Mark ALL calls from this number as personal/business, not just this specific call
                repository.setPersonalForNumber(call.phoneNumber, isPersonal)
                // Reload the updated call
                val updatedCall = repository.getCallById(callId)
                // If the reload returns null, the existing list entry is kept rather than removed.
                withContext(Dispatchers.Main) {
                    _calls.update { currentList ->
                        currentList.map { if (it.id == callId) updatedCall ?: it else it }
                    }
                    val label = if (isPersonal) "Personal" else "Business"
                    _statusMessage.value = "All calls from ${call.phoneNumber} marked as $label"
                }
                // Mirror the change to the web portal.
                pushToWeb()
            }
        }
    }

    fun markNumberAsPersonal(phoneNumber: String, isPersonal: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.setPersonalForNumber(phoneNumber, isPersonal)
            withContext(Dispatchers.Main) {
                val label = if (isPersonal) "Personal" else "Business"
                _statusMessage.value = "All calls from this number marked as $label"
            }
            pushToWeb()
        }
    }

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun addCustomTab(name: String) {
        val clean = name.trim()
        // A blank name never reaches the repository and sets no status message.
        if (clean.isBlank()) return
        userProfileRepository.addCustomTab(clean)
        _statusMessage.value = "Tab \"$clean\" added"
    }

    /**
     * Delete a custom tab -- but only if no calls use it. A tag with calls on it stays,
     * and the status message says what to do.
     */
    fun removeCustomTab(name: String) {
        // How many calls still carry this tag.
        val n = tabCallCounts.value[name.lowercase()] ?: 0
        // The lookup lowercases the name because tabCallCounts is keyed that way, so "Work" and
        // "work" share one count. For example, n = 1 gives "has 1 call." and n = 3 gives "has 3
        // calls."
        if (n > 0) {
            _statusMessage.value = "\"$name\" has $n call${if (n == 1) "" else "s"}. " +
                "Move them to another tag first, then delete it."
            return
        }
        // Clear the tag from stored calls before removing the tab.
        viewModelScope.launch(Dispatchers.IO) {
            // Stored calls are cleared on IO before the tab leaves the profile, and the web push
            // waits for both steps.
            repository.clearCustomTab(name)
            withContext(Dispatchers.Main) {
                userProfileRepository.removeCustomTab(name)
                _statusMessage.value = "Tab \"$name\" removed"
            }
            pushToWeb()
        }
    }


    /**
     * How many calls a number has right now.
     */
    suspend fun countCallsForNumber(phoneNumber: String): Int =
        repository.countCallsForNumber(phoneNumber)

    fun setCustomTab(callId: Long, tab: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Mark the call's number as user-tagged before changing the call's tab.
            repository.getCallById(callId)?.let { userTags.mark(it.phoneNumber) }
            repository.setCustomTab(callId, tab)
            val updatedCall = repository.getCallById(callId)
            withContext(Dispatchers.Main) {
                _calls.update { currentList ->
                    currentList.map { if (it.id == callId) updatedCall ?: it else it }
                }
                // An empty tab means the call has no tag, so the status message shows "None".
                val label = if (tab.isEmpty()) "None" else tab
                _statusMessage.value = "Call tagged as $label"
            }
            pushToWeb()
        }
    }
    
    /**
     * Adds a custom tab unless one already matches case-insensitively, then tags ONE call with it.
     */
    fun createTabAndApply(callId: Long, name: String) {
        // Trimming happens first, so outer newlines are dropped and only inner ones become spaces.
        // "a\nb" becomes "a b", which keeps the tab name on one line.
        val clean = name.trim().replace('\n', ' ')
        if (clean.isBlank()) return
        // Reuse an existing tab's stored spelling, matched case-insensitively.
        val existing = userProfile.value.customTabs
            .firstOrNull { it.equals(clean, ignoreCase = true) }
        // Only a new name is added, so tabs never differ by case alone. addCustomTab runs
        // synchronously, so the tab exists before the launched tagging below.
        if (existing == null) addCustomTab(clean)
        // The stored spelling wins. Typing "WORK" when "Work" exists tags the call "Work".
        setCustomTab(callId, existing ?: clean)
    }

    fun refreshVerifyInfo() {
        // When signed out this returns at once, with no request and no state change.
        if (!webSession.account.value.isSignedIn) return
        viewModelScope.launch(Dispatchers.IO) {
            // Any non-success result leaves verifyInfo and verifyState at their previous values.
            when (val r = webApi.profile()) {
                is WebApi.Result.Success -> {
                    withContext(Dispatchers.Main) {
                        _verifyInfo.value = r.value
                        // Premium takes precedence, so a confirmed account stays CONFIRMED even if
                        // a verification id is still present.
                        _verifyState.value = when {
                            r.value.isPremium -> VerifyState.CONFIRMED
                            r.value.verificationId.isNotBlank() -> VerifyState.PENDING
                            else -> VerifyState.NONE
                        }
                    }
                    // Align the local profile with the server's.
                    matchProfileToServer(r.value)
                }
                else -> Unit
            }
        }
    }

}
