/*
 * Turns a successful analyse response into the call's progress state by picking a status and a
 * matching message for the user.
 */
package com.example.ui

import com.example.data.model.CallRecordEntity
import com.example.data.web.WebApi

/**
 * "waiting_for_recording" shows "waiting"; any other value shows "analysing".
 */
internal fun CallViewModel.setAnalyzeSuccessProgress(call: CallRecordEntity, r: WebApi.Result.Success<String>) {
    // One comparison on the response value drives both arguments, so the status and the message
    // always agree.
    setProgress(
        call.id,
        if (r.value == "waiting_for_recording") "waiting" else "analysing",
        if (r.value == "waiting_for_recording")
            "Waiting for the recording to upload from the phone."
        else
            "Analysing. This usually takes 1 to 2 minutes."
    )
}
