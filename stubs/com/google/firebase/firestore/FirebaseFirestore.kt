// Stand-in for Cloud Firestore (Firebase is not served on Maven Central): a small working document
// store held in this process, with only the calls the app makes (backup/BackupAccountKey.kt:
// collection/document, get, and a transaction that reads and sets one document). Tasks are the real
// play-services-tasks ones, so kotlinx-coroutines-play-services' await() works on them.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp

class FirebaseFirestore private constructor() {
    // Path "collection/document" -> fields. Every access holds this lock, so a transaction's read
    // and write happen as one step.
    private val documents = HashMap<String, Map<String, Any?>>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    /** Runs [updateFunction] with the store locked; its writes are applied only when it returns. */
    fun <TResult> runTransaction(updateFunction: Transaction.Function<TResult>): Task<TResult> =
        try {
            Tasks.forResult(synchronized(documents) {
                val transaction = Transaction(this)
                val result = updateFunction.apply(transaction)
                transaction.writes.forEach { (path, data) -> write(path, data) }
                result
            })
        } catch (error: Exception) {
            Tasks.forException(error)
        }

    internal fun read(path: String): DocumentSnapshot =
        synchronized(documents) { DocumentSnapshot(documents[path]) }

    internal fun write(path: String, data: Map<String, Any?>) {
        val now = Timestamp.now()
        synchronized(documents) {
            documents[path] = data.mapValues { (_, value) -> if (value is FieldValue) now else value }
        }
    }

    companion object {
        private val shared by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared
    }
}

class CollectionReference internal constructor(private val store: FirebaseFirestore, private val path: String) {
    fun document(documentPath: String): DocumentReference = DocumentReference(store, "$path/$documentPath")
}

class DocumentReference internal constructor(internal val store: FirebaseFirestore, internal val path: String) {
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(store.read(path))
}

class DocumentSnapshot internal constructor(private val data: Map<String, Any?>?) {
    fun exists(): Boolean = data != null

    /** The field as a String, or null when the document or a string field of that name is missing. */
    fun getString(field: String): String? = data?.get(field) as? String
}

class Transaction internal constructor(private val store: FirebaseFirestore) {
    internal val writes = LinkedHashMap<String, Map<String, Any?>>()

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }

    fun get(documentRef: DocumentReference): DocumentSnapshot = store.read(documentRef.path)

    fun set(documentRef: DocumentReference, data: Map<String, Any?>): Transaction {
        writes[documentRef.path] = data
        return this
    }
}
