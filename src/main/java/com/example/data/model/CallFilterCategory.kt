/*
 * Defines the filter choices for a call list, and matches decides whether one CallRecordEntity
 * belongs in a given choice. The call-type cases compare callType strings. The analysis cases also
 * require isUnclassified. The lead cases require isBusinessLead and a matching LeadTemperature.
 */
package com.example.data.model

enum class CallFilterCategory {
    ALL,
    INCOMING,
    OUTGOING,
    MISSED,
    NOT_CONNECTED,
    HAS_RECORDING,
    ANALYZED,
    PENDING,
    FAILED,
    NO_RECORDING,
    HOT,
    WARM,
    COLD,
    PERSONAL,
    NO_TAG;

    fun matches(call: CallRecordEntity): Boolean = when (this) {
        ALL -> true

        INCOMING -> call.callType == "INCOMING"

        // An outgoing call counts only if it lasted more than zero seconds; an outgoing call with
        // zero duration falls under NOT_CONNECTED instead.
        OUTGOING ->
            call.callType == "OUTGOING" &&
            call.durationSeconds > 0

        MISSED -> call.callType == "MISSED"

        NOT_CONNECTED ->
            call.callType == "OUTGOING" &&
            call.durationSeconds == 0

        HAS_RECORDING ->
            !call.recordingUri.isNullOrBlank()

        ANALYZED ->
            call.isAnalyzed &&
            call.isUnclassified

        // Pending means a recording exists but analysis has neither finished nor failed.
        PENDING ->
            !call.isAnalyzed &&
            !call.isAnalysisFailed &&
            call.isUnclassified &&
            !call.recordingUri.isNullOrBlank()

        FAILED ->
            call.isAnalysisFailed &&
            call.isUnclassified

        NO_RECORDING ->
            !call.isAnalyzed &&
            call.isUnclassified &&
            call.recordingUri.isNullOrBlank()

        HOT ->
            call.isBusinessLead &&
            call.temperature == LeadTemperature.HOT

        WARM ->
            call.isBusinessLead &&
            call.temperature == LeadTemperature.WARM

        COLD ->
            call.isBusinessLead &&
            call.temperature == LeadTemperature.COLD

        PERSONAL -> call.isPersonal

        // NO_TAG leaves out calls that are marked personal, have a non-blank custom tab, or have a
        // manually set temperature.
        NO_TAG ->
            !call.isPersonal &&
            call.customTab.isBlank() &&
            !call.isTemperatureManual
    }
}
