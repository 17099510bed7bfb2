package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Web palette. This drives `MaterialTheme` via Theme.kt.
val WebBg = Color(0xFFF7F6F4)
/**
 * Colors are 0xAARRGGBB; the leading FF makes every value fully opaque.
 */
val WebSurface = Color(0xFFFFFFFF)
val WebSunk = Color(0xFFF0EDE9)
val WebLine = Color(0xFFE4DFD9)
val WebInk = Color(0xFF1E2227)
val WebInk2 = Color(0xFF3B424B)
val WebMuted = Color(0xFF626A74)

val WebAccent = Color(0xFFE24A16)
val WebAccentInk = Color(0xFFB23A0E)
val WebAccentSoft = Color(0xFFFCEDE5)

val WebHot = Color(0xFFB42318)
val WebHotBg = Color(0xFFFDECEA)
val WebWarm = Color(0xFF9A5B00)
val WebWarmBg = Color(0xFFFEF3DF)
val WebCold = Color(0xFF1D4ED8)
val WebColdBg = Color(0xFFE9EFFD)
val WebOk = Color(0xFF15803D)
val WebOkBg = Color(0xFFE6F4EA)
val WebPersonal = Color(0xFF6B4FA0)
val WebPersonalBg = Color(0xFFF1ECFA)

// Dark palette.
val WebDarkBg = Color(0xFF141311)        // app background
val WebDarkSurface = Color(0xFF1C1A18)   // elevated surface tier 1 (cards)
val WebDarkSunk = Color(0xFF242220)      // elevated surface tier 2 (nested)
val WebDarkLine = Color(0xFF34302C)      // borders
val WebDarkInk = Color(0xFFEEEBE7)       // primary text
val WebDarkInk2 = Color(0xFFD3CEC8)      // secondary text
val WebDarkAccent = Color(0xFFFF6B35)    // accent
val WebDarkAccentInk = Color(0xFFFF8C60) // accent emphasis text
val WebDarkAccentSoft = Color(0xFF3A2016)// tinted row / container fill
val WebDarkOnAccent = Color(0xFF1A0B05)  // ink on accent surfaces

// Older names aliased onto the web palette.
val ClaudeSand = WebBg
val ClaudeWarmWhite = WebSurface
val ClaudeSurfaceVariant = WebSunk
val ClaudeBorder = WebLine
val ClaudeBorderSubtle = WebLine
val ClaudeTerracotta = WebAccent
val ClaudeTerracottaDark = WebAccentInk
val ClaudeTerracottaLight = WebAccentSoft
val ClaudeAmber = WebWarm
val ClaudeAmberLight = WebWarmBg
val ClaudeTextPrimary = WebInk
val ClaudeTextSecondary = WebInk2
val ClaudeTextMuted = WebMuted

/**
 * Sentiment colors reuse the status pairs, each foreground with its matching Bg tint.
 */
val SentimentPositive = WebOk
val SentimentPositiveBg = WebOkBg
val SentimentNeutral = WebWarm
val SentimentNeutralBg = WebWarmBg
val SentimentNegative = WebHot
val SentimentNegativeBg = WebHotBg
val SentimentUrgent = WebPersonal
val SentimentUrgentBg = WebPersonalBg

// Legacy names mapped onto the web palette.
val Slate950 = WebBg
/**
 * Several legacy shades resolve to one value: Slate800 and Slate700 are both WebLine, and Slate600
 * and Slate400 are both WebInk2.
 */
val Slate900 = WebSurface
val Slate850 = WebSunk
val Slate800 = WebLine
val Slate700 = WebLine
val Slate600 = WebInk2
val Slate400 = WebInk2
val Slate200 = WebInk

val Sky500 = WebAccentInk
val Sky400 = WebAccent
val Sky600 = WebAccentInk
val CyanAccent = WebAccent
val CardBorderDark = WebLine

/**
 * The Dark and Light card surfaces resolve to the same WebSurface value.
 */
val CardSurfaceDark = WebSurface
val CardSurfaceLight = WebSurface
