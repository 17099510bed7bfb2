/*
 * Passes the newest recording description to the callback, or a hint to turn on auto recording
 * when there is none.
 */
package com.example.ui

internal class PhoneRecordingReport(private val onResult: (String) -> Unit, private val newest: String?) {
    suspend operator fun invoke() {
                    onResult(
                        newest ?: "No recording found yet. Check auto call recording is on (see Phone brand help)."
                    )
                }
}
