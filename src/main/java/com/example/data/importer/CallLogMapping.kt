package com.example.data.importer

import android.provider.CallLog
import com.example.data.model.CallType

/** Maps the call log's TYPE values onto the stored [CallType] names. */
object CallLogMapping {
    /** Rejected, blocked and voicemail calls were not answered, so they count as missed. */
    fun typeName(type: Int): String = when (type) {
        CallLog.Calls.OUTGOING_TYPE -> CallType.OUTGOING
        CallLog.Calls.MISSED_TYPE, CallLog.Calls.REJECTED_TYPE,
        CallLog.Calls.BLOCKED_TYPE, CallLog.Calls.VOICEMAIL_TYPE -> CallType.MISSED
        else -> CallType.INCOMING
    }.name
}
