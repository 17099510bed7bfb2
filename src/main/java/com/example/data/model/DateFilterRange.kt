package com.example.data.model

/** The dashboard's date ranges; CallViewModel.boundsFor gives each its bounds. */
enum class DateFilterRange {
    TODAY,
    YESTERDAY,
    DAY_BEFORE_YESTERDAY,
    THIS_WEEK,
    THIS_MONTH,
    LAST_MONTH
}
