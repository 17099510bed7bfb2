package com.example.data.importer

import android.util.Log

/** Logs the outcome of each call-log import. */
object ImportTelemetry {
    fun recordCallImport(inserted: Int, skipped: Int) {
        Log.i("ImportTelemetry", "call-log import: inserted=$inserted skipped=$skipped")
    }
}
