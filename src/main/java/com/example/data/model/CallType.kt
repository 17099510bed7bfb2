/*
 * Lists the three direction values a call can have.
 */
package com.example.data.model

enum class CallType {
    INCOMING, OUTGOING, MISSED
}
