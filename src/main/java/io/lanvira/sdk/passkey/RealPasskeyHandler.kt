/*
 * Turns caller-supplied JSON option strings into passkey registration or sign-in through
 * CredentialManager and returns the platform's JSON response wrapped in a Result. Both public
 * methods build a request from the string, run the platform call on the main dispatcher, cast the
 * response to the public-key type and read its JSON. Thrown errors are routed through the shared
 * extension at the end, so callers receive an AuthenticationException failure rather than an
 * exception. Both methods share one manager instance.
 */
package io.lanvira.sdk.passkey

import android.content.Context

import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialInterruptedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialInterruptedException
import androidx.credentials.exceptions.NoCredentialException

import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.passkey.PasskeyHandler

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Real implementation of [PasskeyHandler] using AndroidX Credentials API
 * 
 * Uses CredentialManager to create and retrieve passkey credentials.
 */
class RealPasskeyHandler(private val context: Context) : PasskeyHandler {
    
    /**
     * Created on the first create or get call rather than at construction, then reused by both
     * methods.
     */
    private val credentialManager by lazy {
        CredentialManager.create(context)
    }
    
    override suspend fun createCredential(registrationOptions: String): Result<String> {
        return try {
            val createRequest = CreatePublicKeyCredentialRequest(registrationOptions)
            
            // Switches to the main dispatcher for the platform call and resumes on the caller's
            // dispatcher afterwards.
            val result = withContext(Dispatchers.Main) {
                credentialManager.createCredential(context, createRequest)
            }
            
            // If the response has another type, the cast throws ClassCastException, which the
            // generic catch maps through the else branch.
            val response = result as CreatePublicKeyCredentialResponse
            Result.success(response.registrationResponseJson)
        } catch (cancellation: CancellationException) {
            // Rethrown so coroutine cancellation keeps propagating instead of being turned into a
            // failure Result.
            throw cancellation
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            
            Result.failure(throwable.toAuthenticationException())
        }
    }
    
    override suspend fun getCredential(authenticationOptions: String): Result<String> {
        return try {
            // Only one public-key option is offered, so the returned credential is expected to be
            // a PublicKeyCredential.
            val getCredentialRequest = GetCredentialRequest(
                listOf(GetPublicKeyCredentialOption(authenticationOptions))
            )
            
            val result = withContext(Dispatchers.Main) {
                credentialManager.getCredential(context, getCredentialRequest)
            }
            
            val credential = result.credential as PublicKeyCredential
            Result.success(credential.authenticationResponseJson)
        } catch (throwable: Throwable) {
            Result.failure(throwable.toAuthenticationException())
        }
    }

    private fun Throwable.toAuthenticationException(): AuthenticationException {
        // Order matters: the cancellation, interrupted and no-credential types are subclasses of
        // the general create and get exceptions, so they must be matched first or they would
        // receive the generic failure messages.
        return when (this) {
            is CreateCredentialCancellationException,
            is GetCredentialCancellationException,
            is CreateCredentialInterruptedException,
            is GetCredentialInterruptedException -> {
                AuthenticationException("User cancelled passkey operation")
            }
            
            is NoCredentialException -> {
                AuthenticationException("No passkey credentials found for this relying party")
            }
            
            is CreateCredentialException -> {
                AuthenticationException("Passkey creation failed: ${this.message ?: "Unknown creation error"}")
            }
            
            is GetCredentialException -> {
                AuthenticationException("Failed to get passkey: ${this.message ?: "Unknown retrieval error"}")
            }
            
            else -> {
                // Non-credential errors such as a failed cast keep their own message, with a
                // fallback when it is null.
                AuthenticationException(this.message ?: "Unknown passkey error")
            }
        }
    }
}
