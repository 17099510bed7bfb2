/*
 * Adds a caller to the phone's contacts in one batch of three inserts and reports where the
 * contact landed. save checks the write permission, then inserts a raw contact with no account, a
 * display name and a mobile number. The name and number rows are linked to the raw contact by
 * back-reference. It then queries the new raw contact's account name. Outcomes come back as a
 * SaveResult, not as exceptions: NoPermission, Saved with an account label, or Failed with
 * readable text.
 */
package com.example.data.contacts

import android.Manifest
import android.content.ContentProviderOperation
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName

/** Saves a caller as a new contact on the phone. */
object ContactSaver {

    sealed class SaveResult {
        /** [accountLabel] names the account the contact landed in ("Phone" when none). */
        data class Saved(val accountLabel: String) : SaveResult()
        object NoPermission : SaveResult()
        data class Failed(val reason: String) : SaveResult()
    }

    /**
     * Inserts a raw contact with no account, so the contacts provider puts it in the phone's
     * default account, then reads back which account that was.
     */
    fun save(context: Context, name: String, number: String): SaveResult {
        // The permission is checked first, so a missing grant gives NoPermission rather than a
        // SecurityException that would be turned into Failed.
        if (context.checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return SaveResult.NoPermission
        }
        return try {
            // Order matters here: both data rows back-reference index 0, the raw contact insert,
            // to take its new id as their RAW_CONTACT_ID.
            val ops = arrayListOf(
                ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build(),
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, name)
                    .build(),
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, number)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                    .build()
            )
            val results = context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
            // The results match ops in order, so the first one holds the new raw contact's uri.
            val rawContactUri = results.firstOrNull()?.uri ?: return SaveResult.Failed("The contacts app stored nothing")
            val account = context.contentResolver.query(
                rawContactUri, arrayOf(ContactsContract.RawContacts.ACCOUNT_NAME), null, null, null
            )?.use { if (it.moveToFirst()) it.getString(0) else null }
            // A null cursor, no row, or a null or blank account name all give "Phone".
            SaveResult.Saved(account?.takeIf { it.isNotBlank() } ?: "Phone")
        } catch (e: Exception) {
            // When the exception has no message, its class name is used instead, for example
            // "SecurityException".
            SaveResult.Failed(e.message ?: e.javaClass.simpleName)
        }
    }
}
