/*
 * Turns the counts of added calls and linked recordings into one status message on the view model.
 */
package com.example.ui

internal class CallSyncStatus(private val model: CallViewModel, private val count: Int, private val matched: Int) {
    suspend operator fun invoke() {
            model._statusMessage.value = when {
                // Example: count 1 and matched 2 give "Added 1 call, linked 2 recordings". When
                // count is 0, matched is ignored and the message is "No new calls".
                count > 0 && matched > 0 -> "Added $count call${if (count == 1) "" else "s"}, linked $matched recording${if (matched == 1) "" else "s"}"
                count > 0 -> "Added $count new call${if (count == 1) "" else "s"}"
                else -> "No new calls"
            }
        }
}
