/*
 * Sets the shared sync progress text to a "done of total" matching message, in the same words as
 * CallSyncMatchProgress.
 */
package com.example.ui

internal class RecordingSyncMatchProgress(private val model: CallViewModel) {
    suspend operator fun invoke(done: Int, total: Int) {
                        model._syncProgressText.value = "Matching recordings ($done of $total)..."
                    }
}
