// Stand-in for Google Identity Services' AuthorizationRequest (Drive access for the backup),
// which cannot be had here. Keeps what DriveBackupScreen sets: the scopes, the opt-out flag and
// the Google account the access is asked for.
package com.google.android.gms.auth.api.identity

import android.accounts.Account
import com.google.android.gms.common.api.Scope

class AuthorizationRequest private constructor(
    val requestedScopes: List<Scope>,
    val account: Account?,
    val optOutIncludingGrantedScopes: Boolean,
) {
    class Builder {
        private var scopes: List<Scope> = emptyList()
        private var account: Account? = null
        private var optOut = false

        fun setRequestedScopes(scopes: List<Scope>): Builder = apply { this.scopes = scopes }
        fun setOptOutIncludingGrantedScopes(optOut: Boolean): Builder = apply { this.optOut = optOut }
        fun setAccount(account: Account): Builder = apply { this.account = account }
        fun build(): AuthorizationRequest = AuthorizationRequest(scopes, account, optOut)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
