package com.example.data.ai

/**
 * Thrown when the Gemini call analysis fails.
 *
 * [reason] is the message describing what happened.
 */
class GeminiAnalysisException(val reason: String) : Exception(reason)
