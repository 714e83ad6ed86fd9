// Stand-in for Firebase Authentication's user types (Firebase is not served on Maven Central): the
// signed-in user of the FirebaseAuth stand-in, its ID token and profile update, with only the members
// the app calls.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom
import java.util.Base64

/** One sign-in provider linked to a user. */
interface UserInfo {
    val providerId: String
}

class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    displayName: String?,
    val providerData: List<UserInfo>,
) {
    @Volatile
    var displayName: String? = displayName
        private set

    private var idToken: String? = null

    /** This session's ID token; [forceRefresh] issues a new one. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = synchronized(this) {
        val token = idToken?.takeUnless { forceRefresh } ?: ByteArray(32)
            .also(random::nextBytes)
            .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
        idToken = token
        Tasks.forResult(GetTokenResult(token))
    }

    fun updateProfile(request: UserProfileChangeRequest): Task<Void?> {
        if (request.displayNameSet) displayName = request.displayName
        return Tasks.forResult(null)
    }

    private companion object {
        val random = SecureRandom()
    }
}

class GetTokenResult internal constructor(val token: String?)

class UserProfileChangeRequest private constructor(
    internal val displayName: String?,
    internal val displayNameSet: Boolean,
) {
    class Builder {
        private var displayName: String? = null
        private var displayNameSet = false

        fun setDisplayName(displayName: String?): Builder = apply {
            this.displayName = displayName
            displayNameSet = true
        }

        fun build(): UserProfileChangeRequest = UserProfileChangeRequest(displayName, displayNameSet)
    }
}
