package com.example.ui.components

/**
 * State of the account-verification flow: `Idle`, `Calling`, `Checking`, then
 * `Verified` / `Failed`.
 */
sealed interface VerifyState {
    /**
     * The flow starts here before any call is placed.
     */
    data object Idle : VerifyState
    /** The verification call is being placed. */
    data object Calling : VerifyState
    /**
     * Call placed; counting down [secondsLeft]. [hangUpYourself] is true when the
     * user has to end the call themselves.
     */
    data class Checking(val secondsLeft: Int, val hangUpYourself: Boolean) : VerifyState
    data object Verified : VerifyState
    /**
     * Failed is a data class, so two failures with different messages are unequal states.
     */
    data class Failed(val message: String) : VerifyState
}
