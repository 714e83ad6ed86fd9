// Stand-ins for Firestore's model annotations (Firebase is not served on Maven Central): markers on
// the model classes of com.example.model. They carry no behaviour here; the app stores its network
// as JSON on the phone.
package com.google.firebase.firestore

/** Marks the property that holds the document's id. */
@Retention(AnnotationRetention.RUNTIME)
annotation class DocumentId

/** Marks a timestamp property that the store fills in when the document is written. */
@Retention(AnnotationRetention.RUNTIME)
annotation class ServerTimestamp

/** Marks a class whose documents may hold fields the class does not declare. */
@Retention(AnnotationRetention.RUNTIME)
annotation class IgnoreExtraProperties
