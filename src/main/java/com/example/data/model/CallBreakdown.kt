/*
 * Groups several call counts, each defaulting to zero.
 */
package com.example.data.model

data class CallBreakdown(
    val calls: Int = 0,
    val unique: Int = 0,
    val work: Int = 0,
    val recording: Int = 0,
    val analysis: Int = 0
)
