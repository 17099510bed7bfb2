/*
 * Sets the view model's sync progress text to a matching message, such as "Matching recordings (3
 * of 10)...".
 */
package com.example.ui

internal class CallSyncMatchProgress(private val model: CallViewModel) {
    suspend operator fun invoke(done: Int, total: Int) {
                model._syncProgressText.value = "Matching recordings ($done of $total)..."
            }
}
