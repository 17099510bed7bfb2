/*
 * Defines the app's font families from bundled font resources and builds a Material 3 Typography
 * that gives each of its fifteen text roles a family, weight, size, letter spacing and line
 * height. Display, headline, titleLarge and titleMedium use Bricolage Grotesque in Bold, while
 * titleSmall, body and label roles use IBM Plex Sans. When a TextStyle asks for a weight, Compose
 * matches it against the Font entries declared in that style's family, so every weight a style
 * requests should have a matching entry.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.R

/**
 * Only Bold (700) and ExtraBold (800) are declared, and every style below that uses this family
 * asks for Bold; a style asking for a weight not listed here would be drawn with the nearest
 * declared weight instead.
 */
val BricolageGrotesqueFamily = FontFamily(
    Font(R.font.bricolage_grotesque_700, weight = FontWeight.Bold),
    Font(R.font.bricolage_grotesque_800, weight = FontWeight.ExtraBold)
)

/**
 * The resource suffixes follow the numeric weights that FontWeight uses: Normal is 400, Medium is
 * 500 and SemiBold is 600.
 */
val IbmPlexSansFamily = FontFamily(
    Font(R.font.ibm_plex_sans_400, weight = FontWeight.Normal),
    Font(R.font.ibm_plex_sans_500, weight = FontWeight.Medium),
    Font(R.font.ibm_plex_sans_600, weight = FontWeight.SemiBold)
)

/**
 * Declares only 400 and 500 weights, so Bold text in this family resolves to the nearest of these.
 */
val IbmPlexMonoFamily = FontFamily(
    Font(R.font.ibm_plex_mono_400, weight = FontWeight.Normal),
    Font(R.font.ibm_plex_mono_500, weight = FontWeight.Medium)
)

/**
 * Line height grows relative to size as text gets smaller, for example 40/32 = 1.25 for
 * displayLarge but 25/16 ≈ 1.56 for bodyLarge. Tracking is negative for the large Bricolage styles
 * and positive for most Plex styles. titleSmall and bodySmall leave letterSpacing unspecified.
 * displaySmall and headlineLarge hold identical values but are separate objects, so changing one
 * leaves the other as it is.
 */
val Typography = Typography(
    displayLarge = TextStyle(
        fontFamily = BricolageGrotesqueFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 32.sp,
        letterSpacing = (-0.5).sp,
        lineHeight = 40.sp
    ),
    displayMedium = TextStyle(
        fontFamily = BricolageGrotesqueFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 26.sp,
        letterSpacing = (-0.25).sp,
        lineHeight = 34.sp
    ),
    displaySmall = TextStyle(
        fontFamily = BricolageGrotesqueFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 22.sp,
        letterSpacing = (-0.2).sp,
        lineHeight = 30.sp
    ),
    headlineLarge = TextStyle(
        fontFamily = BricolageGrotesqueFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 22.sp,
        letterSpacing = (-0.2).sp,
        lineHeight = 30.sp
    ),
    headlineMedium = TextStyle(
        fontFamily = BricolageGrotesqueFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 20.sp,
        letterSpacing = (-0.2).sp,
        lineHeight = 28.sp
    ),
    headlineSmall = TextStyle(
        fontFamily = BricolageGrotesqueFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 18.sp,
        letterSpacing = (-0.2).sp,
        lineHeight = 26.sp
    ),
    titleLarge = TextStyle(
        fontFamily = BricolageGrotesqueFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 18.sp,
        letterSpacing = (-0.2).sp,
        lineHeight = 25.sp
    ),
    titleMedium = TextStyle(
        fontFamily = BricolageGrotesqueFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 16.sp,
        letterSpacing = (-0.2).sp,
        lineHeight = 24.sp
    ),
    titleSmall = TextStyle(
        fontFamily = IbmPlexSansFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 14.5.sp,
        lineHeight = 21.sp
    ),
    bodyLarge = TextStyle(
        fontFamily = IbmPlexSansFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        letterSpacing = 0.2.sp,
        lineHeight = 25.sp
    ),
    bodyMedium = TextStyle(
        fontFamily = IbmPlexSansFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 14.5.sp,
        letterSpacing = 0.15.sp,
        lineHeight = 22.sp
    ),
    bodySmall = TextStyle(
        fontFamily = IbmPlexSansFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 13.sp,
        lineHeight = 19.sp
    ),
    labelLarge = TextStyle(
        fontFamily = IbmPlexSansFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 13.5.sp,
        letterSpacing = 0.1.sp,
        lineHeight = 19.sp
    ),
    labelMedium = TextStyle(
        fontFamily = IbmPlexSansFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 12.5.sp,
        letterSpacing = 0.2.sp,
        lineHeight = 17.sp
    ),
    labelSmall = TextStyle(
        fontFamily = IbmPlexSansFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 11.5.sp,
        letterSpacing = 0.3.sp,
        lineHeight = 16.sp
    )
)
