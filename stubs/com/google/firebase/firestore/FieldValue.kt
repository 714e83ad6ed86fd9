// Stand-in for com.google.firebase.firestore.FieldValue (Firebase is not served on Maven Central):
// the server-timestamp sentinel, which the in-memory FirebaseFirestore stand-in replaces with the
// time of the write.
package com.google.firebase.firestore

abstract class FieldValue internal constructor() {
    internal object ServerTimestampValue : FieldValue()

    companion object {
        /** A value that the store replaces with the time the document is written. */
        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerTimestampValue
    }
}
