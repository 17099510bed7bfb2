/*
 * Shows a per-brand setup guide for turning on automatic call recording and letting CallAssist run
 * in the background. A fixed list of brand entries holds all the instruction text, and
 * detectPhoneBrand maps a manufacturer string to one of their keys, which a caller can pass as
 * selectedKey. PhoneBrandGuide keeps no state of its own: the selected key comes in, and chip taps
 * go back out through onSelect, so the caller must store the key for the selection to change. Keys
 * that are not in the list fall back to the last entry. GuideStep draws each icon, title and steps
 * block.
 */
package com.example.ui.components

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.WebHot
import com.example.ui.theme.WebHotBg
import com.example.ui.theme.WebInk2

/**
 * Shared caution text reused word for word by the Xiaomi, OnePlus, Motorola, Google and Other
 * entries, so editing it changes all five warning boxes at once.
 */
private const val GOOGLE_DIALER_WARNING =
    "If your phone uses Google's \u201cPhone\u201d app (blue icon, by Google), its recordings are kept " +
        "inside that app where no other app can read them, and it says \u201cthis call is being recorded\u201d " +
        "to the other person. CallAssist can still list and sync these calls, but it cannot pick up their " +
        "recordings."

/**
 * Order matters here: chips are drawn in this order, and PhoneBrandGuide falls back to the last
 * element, so "other" must stay last. Keys should be unique, because lookup takes the first match
 * and chip test tags are built from them. They should also match what detectPhoneBrand returns.
 * Entries that leave recordingWarning out get no warning box.
 */
val PHONE_BRANDS: List<PhoneBrand> = listOf(
    PhoneBrand(
        key = "samsung",
        label = "Samsung",
        recordingSteps = "Phone app \u2192 \u22ee (top right) \u2192 Settings \u2192 Record calls " +
            "\u2192 turn on \u201cAuto record calls\u201d \u2192 All calls.",
        batterySteps = "Settings \u2192 Apps \u2192 CallAssist \u2192 Battery \u2192 Unrestricted.",
    ),
    PhoneBrand(
        key = "xiaomi",
        label = "Xiaomi / Redmi / POCO",
        recordingSteps = "Phone app \u2192 \u22ee \u2192 Settings \u2192 Call recording " +
            "\u2192 turn on \u201cRecord calls automatically\u201d \u2192 All numbers.",
        batterySteps = "Settings \u2192 Apps \u2192 Manage apps \u2192 CallAssist " +
            "\u2192 Battery saver \u2192 No restrictions. Also turn on Autostart on the same page.",
        recordingWarning = "Newer Xiaomi phones may come with Google's Phone app instead of Xiaomi's own. " +
            GOOGLE_DIALER_WARNING,
    ),
    PhoneBrand(
        key = "vivo",
        label = "Vivo / iQOO",
        recordingSteps = "Phone app \u2192 \u22ee / Settings \u2192 Call recording " +
            "\u2192 turn on \u201cAuto record calls\u201d \u2192 All calls.",
        batterySteps = "Settings \u2192 Battery \u2192 Background power consumption " +
            "\u2192 CallAssist \u2192 Allow. Also allow Autostart (Settings \u2192 Apps \u2192 Autostart).",
    ),
    PhoneBrand(
        key = "oppo",
        label = "Oppo / Realme",
        recordingSteps = "Phone app \u2192 \u22ee \u2192 Settings \u2192 Call recording " +
            "\u2192 turn on \u201cAuto record calls\u201d \u2192 All calls.",
        batterySteps = "Settings \u2192 Apps \u2192 CallAssist \u2192 Battery usage " +
            "\u2192 turn on \u201cAllow background activity\u201d and \u201cAllow auto launch\u201d.",
    ),
    PhoneBrand(
        key = "oneplus",
        label = "OnePlus",
        recordingSteps = "Phone app \u2192 \u22ee \u2192 Settings \u2192 Call recording " +
            "\u2192 turn on \u201cAuto record calls\u201d.",
        batterySteps = "Settings \u2192 Apps \u2192 CallAssist \u2192 Battery " +
            "\u2192 Allow background activity / Don't optimise.",
        recordingWarning = "Some OnePlus phones use Google's Phone app. " + GOOGLE_DIALER_WARNING,
    ),
    PhoneBrand(
        key = "motorola",
        label = "Motorola",
        recordingSteps = "Motorola phones use Google's Phone app: " +
            "Phone \u2192 \u22ee \u2192 Settings \u2192 Call recording.",
        batterySteps = "Settings \u2192 Apps \u2192 CallAssist " +
            "\u2192 App battery usage \u2192 Unrestricted.",
        recordingWarning = GOOGLE_DIALER_WARNING,
    ),
    PhoneBrand(
        key = "google",
        label = "Google Pixel",
        recordingSteps = "Phone \u2192 \u22ee \u2192 Settings \u2192 Call recording " +
            "\u2192 \u201cAlways record\u201d.",
        batterySteps = "Settings \u2192 Apps \u2192 CallAssist \u2192 App battery usage " +
            "\u2192 Unrestricted.",
        recordingWarning = GOOGLE_DIALER_WARNING,
    ),
    PhoneBrand(
        key = "other",
        label = "Other",
        recordingSteps = "Open your phone's Phone (dialer) app \u2192 Settings \u2192 " +
            "look for \u201cCall recording\u201d and turn on automatic recording of all calls.",
        batterySteps = "Settings \u2192 Apps \u2192 CallAssist \u2192 Battery " +
            "\u2192 Unrestricted / No restrictions / Allow background activity.",
        recordingWarning = GOOGLE_DIALER_WARNING,
    ),
)

/** Best-effort match of Build.MANUFACTURER to a known phone brand key. */
fun detectPhoneBrand(
    manufacturer: String = Build.MANUFACTURER.orEmpty(),
): String {
    // Lowercasing makes the substring checks ignore case, so "Xiaomi" and "XIAOMI" both match. An
    // empty string, which the default gives when Build.MANUFACTURER is null, matches no branch and
    // yields "other".
    val m = manufacturer.lowercase()
    // Branches are tried top to bottom and the first hit wins. For example, "LENOVO" lowercases to
    // "lenovo" and returns "motorola", while "HMD Global" reaches else and returns "other". Every
    // key returned here exists in PHONE_BRANDS.
    return when {
        "samsung" in m -> "samsung"
        "xiaomi" in m || "redmi" in m || "poco" in m -> "xiaomi"
        "vivo" in m || "iqoo" in m -> "vivo"
        "oppo" in m || "realme" in m -> "oppo"
        "oneplus" in m -> "oneplus"
        "motorola" in m || "lenovo" in m -> "motorola"
        "google" in m -> "google"
        else -> "other"
    }
}

/**
 * Per-brand walkthrough for call recording + background battery. The brand
 * chooser is laid out with [FlowRow] and uses [FilterChip]s.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PhoneBrandGuide(selectedKey: String, onSelect: (String) -> Unit) {
    // A key that is not in the list, such as "" or an old stored value, shows the last entry
    // ("other") instead of failing. Because the chip highlight compares against brand.key, the
    // Other chip then shows as selected even though selectedKey did not name it.
    val brand = PHONE_BRANDS.firstOrNull { it.key == selectedKey }
        ?: PHONE_BRANDS.last()
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {

        // Brand chips wrap onto further lines when the row runs out of width.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Tapping a chip only calls onSelect, and the highlight moves only after the caller
            // passes the new key back in. Each tag, for example "brand_samsung", lets UI tests
            // find a chip by its key.
            PHONE_BRANDS.forEach { item ->
                val selected = item.key == brand.key
                FilterChip(
                    selected = selected,
                    onClick = { onSelect(item.key) },
                    label = { Text(item.label, fontSize = 12.sp) },
                    modifier = Modifier.testTag("brand_${item.key}"),
                )
            }
        }

        // Both steps are always shown, whatever the brand. Only their text comes from the chosen
        // entry, so a new brand needs both strings filled in.
        GuideStep(
            icon = Icons.Default.FiberManualRecord,
            title = "Turn on automatic call recording",
            steps = brand.recordingSteps,
        )
        GuideStep(
            icon = Icons.Default.BatteryChargingFull,
            title = "Let CallAssist run in the background",
            steps = brand.batterySteps,
        )
        // The warning box appears only when the chosen brand has a recordingWarning. For example,
        // "samsung" shows just the two steps, while "google" adds the shared caution below them.
        brand.recordingWarning?.let { caution ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = WebHotBg,
            ) {
                Row(
                    modifier = Modifier.padding(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The icon is decorative and has no content description; the caution text
                    // beside it carries the meaning for screen readers.
                    Icon(
                        imageVector = Icons.Default.WarningAmber,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = WebHot,
                    )
                    // This fixed gap matches the one in GuideStep, so the warning text lines up
                    // with the step text above it.
                    Spacer(Modifier.width(8.dp))
                    Text(
                        caution,
                        color = WebHot,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                    )
                }
            }
        }
    }
}

/**
 * Lays out one guide step as an icon next to a bold title, with the instruction text below the
 * title. Top alignment keeps the icon level with the title's first line when the steps wrap onto
 * several lines. The icon tint comes from the theme, while the step text uses the fixed WebInk2
 * colour.
 */
@Composable
private fun GuideStep(
    icon: ImageVector,
    title: String,
    steps: String,
) {
    Row(verticalAlignment = Alignment.Top) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.width(8.dp))
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // The title is slightly larger and semibold so that it stands out from the 12sp step
            // text beneath it.
            Text(title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(
                steps,
                color = WebInk2,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        }
    }
}
