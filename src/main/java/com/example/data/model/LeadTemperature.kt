package com.example.data.model

/**
 * Stored in the entity by name ("HOT"); the AI model answers with words such as "Hot".
 */
enum class LeadTemperature {
    HOT,
    WARM,
    COLD;

    companion object {
        /** Reads both forms case-insensitively; anything else falls back to WARM, the entity's default. */
        fun fromString(value: String): LeadTemperature =
            entries.firstOrNull { it.name.equals(value.trim(), ignoreCase = true) } ?: WARM
    }
}
