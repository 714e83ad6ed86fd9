// Stand-in for com.google.firebase.Firebase (Firebase is not served on Maven Central): the receiver
// of the `Firebase.auth` extension the app calls.
package com.google.firebase

object Firebase
