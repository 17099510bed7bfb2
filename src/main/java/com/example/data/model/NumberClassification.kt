package com.example.data.model

/** One number's classification, taken from its newest classified call. */
data class NumberClassification(
    val phoneNumber: String,
    val isPersonal: Boolean,
    val customTab: String,
    val leadTemperature: String,
    val isTemperatureManual: Boolean,
    val latest: Long
)
