package com.garverix.tester.data

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/**
 * Native Google sign-in for the tester app via Credential Manager. Returns a Google
 * ID token, or null if the sheet was cancelled/dismissed — throws ApiException with
 * a user message on provider failures.
 */
object GoogleAuth {
    val configured: Boolean
        get() = "".isNotBlank()

    suspend fun idToken(activityContext: Context): String? {
        val option = GetSignInWithGoogleOption.Builder("").build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        return try {
            // Shows the account sheet and suspends until the user picks an account or dismisses
            // it.
            val result = CredentialManager.create(activityContext).getCredential(activityContext, request)
            val credential = result.credential
            // Any other credential type throws instead of returning null, so callers never mistake
            // it for a dismissed sheet.
            if (credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                GoogleIdTokenCredential.createFrom(credential.data).idToken
            } else {
                throw ApiException("Unexpected sign-in result. Try again.", 0)
            }
        } catch (e: GetCredentialCancellationException) {
            null // user dismissed the sheet — not an error
        } catch (e: GetCredentialException) {
            // This catch must stay below the cancellation one, since cancellation is a
            // GetCredentialException subtype; swapping them would turn dismissals into errors.
            throw ApiException(e.message ?: "Google sign-in failed.", 0)
        }
    }
}
