/*
 * Chooses which calls a count includes, with label as the display text; every measure except ALL
 * drops personal calls.
 */
package com.example.data.model

enum class CallMeasure(val label: String) {
    ALL("Calls"),
    WORK("Work"),
    RECORDING("Recording"),
    ANALYSIS("Analysis");
    fun matches(call: CallRecordEntity): Boolean {
        return when (this) {
            ALL -> true
            WORK -> !call.isPersonal
            RECORDING -> !call.isPersonal && !call.recordingUri.isNullOrBlank()
            ANALYSIS -> !call.isPersonal && call.isAnalyzed
        }
    }
}
