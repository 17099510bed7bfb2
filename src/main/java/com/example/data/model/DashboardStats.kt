package com.example.data.model

/**
 * Dashboard figures for the selected range, built by CallRepository.calculateDashboardStats.
 * Caller counts are by unique number; durations are in seconds.
 */
data class DashboardStats(
    val incomingCount: Int = 0,
    val incomingDuration: Long = 0L,
    val outgoingCount: Int = 0,
    val outgoingDuration: Long = 0L,
    val missedCount: Int = 0,
    val notConnectedCount: Int = 0,
    val totalCallsCount: Int = 0,
    val totalDuration: Long = 0L,
    val totalCallers: Int = 0,
    val incomingLeads: Int = 0,
    val outgoingLeads: Int = 0,
    val missedLeads: Int = 0,
    val notConnectedLeads: Int = 0,
    val avgDuration: Long = 0L,
    val longestCall: Int = 0,
    val longestCaller: String = "",
    val recordingAvailableCount: Int = 0,
    val analyzedCount: Int = 0,
    val pendingCount: Int = 0,
    val failedCount: Int = 0,
    val noRecordingCount: Int = 0,
    val hotLeadsCount: Int = 0,
    val warmLeadsCount: Int = 0,
    val coldLeadsCount: Int = 0,
    val personalCount: Int = 0,
    val noTagCount: Int = 0,
    val customCounts: Map<String, Int> = emptyMap(),
    val tabBreakdowns: Map<CallFilterCategory, CallBreakdown> = emptyMap()
) {
    /** Seconds as "1h 2m 5s", "2m 5s" or "5s". */
    fun formatTime(seconds: Long): String = formatDuration(seconds)
}
