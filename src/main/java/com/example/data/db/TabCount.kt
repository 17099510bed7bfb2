package com.example.data.db

/** A custom tab and how many calls carry it. */
data class TabCount(val tab: String, val n: Int)
