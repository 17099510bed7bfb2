package com.example.data.sync

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import com.example.ui.components.detectPhoneBrand

/**
 * Whether Android will let the app keep running in the background: the battery-optimisation
 * exemption, plus the phone brand's own background switch, which no API can read, so the user
 * confirms it ("All granted" in BackgroundHelpDialog).
 */
object BackgroundSetup {

    private const val TAG = "BackgroundSetup"
    private const val PREFS = "background_setup"
    private const val KEY_BRAND_CONFIRMED = "brand_confirmed"

    /** Brands (PHONE_BRANDS keys) whose phones stop background apps behind a switch of their own. */
    private val BRANDS_WITH_OWN_SWITCH = setOf("samsung", "xiaomi", "vivo", "oppo", "oneplus")

    /** True when the app is battery-exempt and, where the brand has its own switch, the user confirmed it. */
    fun isOk(context: Context): Boolean =
        batteryExempt(context) && (!needsBrandSteps() || prefs(context).getBoolean(KEY_BRAND_CONFIRMED, false))

    fun setBrandConfirmed(context: Context, confirmed: Boolean) {
        prefs(context).edit().putBoolean(KEY_BRAND_CONFIRMED, confirmed).apply()
    }

    fun batteryExempt(context: Context): Boolean {
        val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        return power.isIgnoringBatteryOptimizations(context.packageName)
    }

    /** Shows the system's exemption request; false when it could not be shown. */
    fun requestExemption(context: Context): Boolean =
        open(context, Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri(context)))

    /**
     * Opens the app's own settings page, where each brand's background switch is found
     * (PhoneBrand.batterySteps), falling back to the phone's main settings.
     */
    fun openBrandSettings(context: Context) {
        if (!open(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(context)))) {
            open(context, Intent(Settings.ACTION_SETTINGS))
        }
    }

    /** True on the brands that need steps of their own beyond the battery exemption. */
    fun needsBrandSteps(): Boolean = detectPhoneBrand() in BRANDS_WITH_OWN_SWITCH

    fun openAppSettings(context: Context) {
        open(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(context)))
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun packageUri(context: Context): Uri = Uri.parse("package:${context.packageName}")

    /** Starts a settings screen from any context; false when no screen could be started. */
    private fun open(context: Context, intent: Intent): Boolean = try {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: Exception) {
        Log.w(TAG, "Could not open ${intent.action}: ${e.message}")
        false
    }
}
