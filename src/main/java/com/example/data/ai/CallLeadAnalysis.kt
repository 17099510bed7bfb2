package com.example.data.ai

import com.example.data.model.ActionItem
import com.example.data.model.LeadTemperature

/**
 * Structured result of a call analysis.
 */
data class CallLeadAnalysis(
    val summary: String,
    val clientName: String,
    val requirement: String,
    val productService: String,
    val quantity: String,
    val budget: String,
    val location: String,
    val timeline: String,
    val leadTemperature: LeadTemperature,
    val meetingDate: String,
    val nextFollowUpDate: String,
    val actionItems: List<ActionItem>,
    val whatsappReply: String
)
