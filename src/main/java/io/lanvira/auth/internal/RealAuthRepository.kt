/*
 * Sends the SDK's authentication requests over HTTP and turns each outcome into an ApiResult.
 * Every public method picks a typed Ktor resource and a body for its request type, then sends it
 * either through KtorWrapper.postResult or directly through the shared client from
 * ktorWrapper.ktorProvider. The direct calls return NoNetworkError up front on a confirmed
 * disconnect. They map ClientRequestException and HttpExceptions to HttpError,
 * SerializationException to SerializationError and other exceptions to GenericError, and rethrow
 * CancellationException. Success bodies are usually read as text and decoded in stages by the
 * injected deserializer and mappers, where a null at a stage becomes an error. The private
 * extensions at the end supply each request type's path segment and JSON body map.
 */
package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.get
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.RefreshUserResult
import io.lanvira.auth.TransferType
import io.lanvira.auth.UnlinkAccountType
import io.lanvira.auth.UpdateAccountType
import io.lanvira.auth.oAuth.OAuthInitRequest
import io.lanvira.auth.oAuth.OAuthInitResponse
import io.lanvira.auth.oAuth.OAuthProvider
import io.lanvira.auth.otp.OtpRequestType
import io.lanvira.auth.passkey.ApiAuthenticationOptionsResponse
import io.lanvira.auth.passkey.ApiRegistrationOptionsResponse
import io.lanvira.auth.passkey.AuthenticationOptions
import io.lanvira.auth.passkey.PasskeyAuthenticateRequest
import io.lanvira.auth.passkey.PasskeyRegisterRequest
import io.lanvira.auth.passkey.PasskeyUnlinkRequest
import io.lanvira.auth.passkey.RegistrationOptions
import io.lanvira.auth.passkey.toApiFormat
import io.lanvira.auth.passkey.toNative
import io.lanvira.auth.session.AuthSessionResponseDeserializer
import io.lanvira.auth.session.LanviraUserResponse
import io.lanvira.auth.session.RefreshUserResponse
import io.lanvira.auth.session.internal.AuthSessionResponse
import io.lanvira.auth.session.internal.MapRawAuthSessionResponseToAuthSessionResponse
import io.lanvira.auth.session.internal.toInternalLanviraUser
import io.lanvira.auth.siwe.GenerateSiweMessageResponse
import io.lanvira.auth.siwe.InternalSiweMessage
import io.lanvira.auth.siwe.SiweLoginParams
import io.lanvira.auth.siwe.toInternalSiweMessage
import io.lanvira.auth.siws.GenerateSiwsMessageResponse
import io.lanvira.auth.siws.InternalSiwsMessage
import io.lanvira.auth.siws.SiwsLoginParams
import io.lanvira.auth.siws.toInternalSiwsMessage
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.flatMap
import io.lanvira.network.flatMapSuccess
import io.lanvira.network.isConfirmedDisconnected
import io.lanvira.network.map
import io.lanvira.network.mapSuccess
import io.lanvira.network.toApiResult
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject
import kotlin.coroutines.cancellation.CancellationException

/**
 * Created through kotlin-inject. The four constructor dependencies are the class's only fields, so
 * no mutable state carries over between calls and each method works only from its own arguments.
 */
@Inject
internal class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
    private val lanviraLogger: LanviraLogger,
    private val authSessionResponseDeserializer: AuthSessionResponseDeserializer,
    private val mapRawAuthSessionResponseToAuthSessionResponse: MapRawAuthSessionResponseToAuthSessionResponse,
) : AuthRepository {
    /**
     * Chooses how to send the login and always hands the raw string result to
     * convertAuthResponseToInternalSession, so every login type is decoded into a session in one
     * place.
     */
    override suspend fun authenticate(loginType: LoginType): ApiResult<AuthSessionResponse> {
        // Declared as ApiResult<String> because each branch returns the undecoded response text,
        // which is parsed later in one step.
        val authenticateResponse: ApiResult<String> =
            if (loginType is LoginType.PasskeyRegistration) {
                // Passkey registration can't use the generic branch: requestBody() returns an
                // empty map for passkey login types, while this request needs the credential and
                // relying party.
                authenticatePasskeyRegistration(loginType)
            } else if (loginType is LoginType.PasskeyAuthentication) {
                // Passkey authentication also needs a body that requestBody() doesn't provide,
                // namely the credential, the challenge and the relying party.
                authenticatePasskeyAuthentication(loginType)
            } else {
                // Every other login type posts its request body to its own authenticate endpoint
                ktorWrapper.postResult(
                    AuthenticateResource(loginType.apiPath()),
                    loginType.requestBody(),
                    authType = AuthType.None,
                )
            }

        // The login method is taken from the same loginType, so LoginType.Sms yields
        // LoginMethod.Sms and both passkey types yield LoginMethod.Passkey.
        return convertAuthResponseToInternalSession(
            authenticateResponse,
            loginType.toLoginMethod(),
        )
    }

    // Posts the passkey registration and maps network, HTTP and decoding failures to API results.
    private suspend fun authenticatePasskeyRegistration(
        loginType: LoginType.PasskeyRegistration
    ): ApiResult<String> {
        // The credential is converted with toApiFormat before it is wrapped, so the request
        // carries the API shape rather than the native object.
        val body =
            PasskeyRegisterRequest(
                loginType.credential.toApiFormat(),
                loginType.relyingParty,
            )
        // Runs before any request is built, so a device known to be offline gets NoNetworkError
        // without a network attempt. An unknown network state still lets the request go out.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }
        // The shared client is read from the provider at call time instead of being held as a
        // field.
        val client = ktorWrapper.ktorProvider.httpClient
        // The catch order below matters. The specific HTTP and serialization exceptions come
        // first, CancellationException is rethrown before the general Exception branch, and that
        // branch catches everything left over.
        return try {
            val response =
                client
                    .post(
                        PasskeyRegisterResource,
                    ) {
                        // Headers are added with AuthType.None, so this registration goes out
                        // without an authorization header, like the other login requests.
                        ktorWrapper.addAdditionalHeaders(this, AuthType.None)
                        // The body is a PasskeyRegisterRequest object, not a map, and it goes
                        // through the client's normal body serialization.
                        setBody(body)
                    }
            // Reading the body has its own runCatching, so a response that arrives but can't be
            // read as text becomes GenericError here instead of reaching the catch blocks.
            runCatching {
                    val lanviraHttpResponse = response.body<String>()
                    ApiResult.Success(lanviraHttpResponse)
                }
                .getOrElse { exception ->
                    ApiResult.Error.GenericError(
                        exception,
                        "The was an issue decoding the network response.",
                    )
                }
        } catch (e: ClientRequestException) {
            // The error body is read as nullable, and a failure to decode it gives null. A
            // non-JSON error page therefore still produces an HttpError, just without a parsed
            // body.
            val errorResponse =
                runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            // The numeric HTTP status, for example 400 or 409, becomes the HttpError code whether
            // or not the body could be read.
            val statusCode = e.response.status.value
            var errorMessage = "Something went wrong"
            // The default message stays unless the parsed body has a non-null error field. A 409
            // whose body has error "taken" gives message "taken", and a 500 with an HTML body
            // keeps "Something went wrong".
            errorResponse?.error?.let { errorMessage = it }
            ApiResult.Error.HttpError(statusCode, errorResponse, e, errorMessage)
        } catch (e: HttpExceptions) {
            val errorResponse =
                runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            val statusCode = e.response.status.value
            var errorMessage = "Something went wrong"
            errorResponse?.error?.let { errorMessage = it }
            ApiResult.Error.HttpError(statusCode, errorResponse, e, errorMessage)
        } catch (e: SerializationException) {
            // A SerializationException thrown by the post call itself ends up here as
            // SerializationError. Body decoding failures were already turned into GenericError
            // above.
            ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation keeps propagating. CancellationException is an
            // Exception, so without this branch the catch-all below would swallow it and return
            // GenericError.
            throw e
        } catch (e: Exception) {
            // Catch-all for any other failure, such as an I/O error during the post, reported with
            // a fixed generic message.
            ApiResult.Error.GenericError(e, "Something went wrong")
        }
    }

    // Posts the signed passkey assertion and returns the raw response body.
    private suspend fun authenticatePasskeyAuthentication(
        loginType: LoginType.PasskeyAuthentication,
    ): ApiResult<String> {
        // apiPath() gives "passkeys" for PasskeyAuthentication, so this posts to the authenticate
        // resource under that segment.
        val path = loginType.apiPath()

        // Named arguments keep the three fields in their intended slots, since challenge and
        // relyingParty could otherwise be swapped.
        val body = PasskeyAuthenticateRequest(
            authenticatorResponse = loginType.credential.toApiFormat(),
            challenge = loginType.challenge,
            relyingParty = loginType.relyingParty,
        )

        // Sent through the wrapper's postResult with no authorization, the same helper the generic
        // login branch uses.
        return ktorWrapper.postResult(
            resource = AuthenticateResource(path),
            body = body,
            authType = AuthType.None,
        )
    }

    /**
     * Starts an OAuth flow on the OAuth init resource and decodes the response straight into
     * OAuthInitResponse, with no raw string stage.
     */
    override suspend fun generateOAuthUrl(
        oAuthInitRequest: OAuthInitRequest,
        authToken: String?
    ): ApiResult<OAuthInitResponse> {
        // A null authToken means no authorization header. Any non-null token is sent as
        // Authorization with that value.
        val authType = authToken?.let { AuthType.Authorization(it) } ?: AuthType.None

        // Checked after the auth type is chosen but before the client is touched, so offline calls
        // return NoNetworkError early.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }

        val client = ktorWrapper.ktorProvider.httpClient

        try {
            val response = client.post(OauthInitResource) {
                ktorWrapper.addAdditionalHeaders(this, authType)
                // The provider goes out as its lowercase wire name through toRequestBody, so
                // OAuthProvider.Google becomes "google". The redirect URI, code challenge and
                // state code are passed through unchanged.
                setBody(
                    mapOf(
                        "provider" to oAuthInitRequest.provider.toRequestBody(),
                        "redirect_to" to oAuthInitRequest.redirectUri,
                        "code_challenge" to oAuthInitRequest.codeChallenge,
                        "state_code" to oAuthInitRequest.stateCode,
                    )
                )
            }

            // Decoding the typed response is wrapped, so a success status with an unexpected body
            // becomes GenericError instead of reaching the catch blocks.
            val decoded = runCatching { response.body<OAuthInitResponse>() }
            return decoded.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = {
                    ApiResult.Error.GenericError(
                        it,
                        "The was an issue decoding the network response.",
                    )
                },
            )
        } catch (exception: ClientRequestException) {
            // Both HTTP exception types go through the httpError helper below. It reads the
            // optional error body and builds the HttpError.
            return httpError(exception.response, exception)
        } catch (exception: HttpExceptions) {
            return httpError(exception.response, exception)
        } catch (exception: SerializationException) {
            // Serialization failures from the post call become SerializationError with the
            // standard message.
            return ApiResult.Error.SerializationError(exception, "Something went wrong while serializing the response")
        } catch (exception: CancellationException) {
            // Rethrown before the generic catch so that cancelling the calling coroutine stops
            // this request instead of producing an error result.
            throw exception
        } catch (exception: Exception) {
            return ApiResult.Error.GenericError(
                exception,
                "Something went wrong",
            )
        }
    }

    // Decodes the error body if possible; a body that can't be read is treated as absent.
    private suspend fun httpError(
        response: HttpResponse,
        cause: Throwable,
    ): ApiResult<OAuthInitResponse> {
        // Any failure to decode the error body gives null here, so the helper doesn't throw when
        // the body is malformed.
        val errBody = runCatching {
            response.body<LanviraHttpErrorResponse?>()
        }.getOrNull()
        // Falls back to the default text when there is no parsed body or its error field is null.
        val message = errBody?.error ?: "Something went wrong"
        // Typed as ApiResult<OAuthInitResponse>, so this helper is tied to generateOAuthUrl and
        // returns only HttpError values.
        return ApiResult.Error.HttpError(
            code = response.status.value,
            responseBody = errBody,
            exception = cause,
            humanReadableMessage = message,
        )
    }

    /**
     * Links another sign-in method to the account behind authToken. It returns the user decoded
     * from the response, after the string-to-LanviraUserResponse and
     * LanviraUserResponse-to-InternalLanviraUser steps.
     */
    override suspend fun link(
        linkType: LinkType,
        authToken: String,
    ): ApiResult<InternalLanviraUser> {
        // Passkeys take the separate linkPasskey path because LinkType.Passkey.requestBody() is an
        // empty map. Every other link type posts its own map.
        val response: ApiResult<String> =
            when (linkType) {
                is LinkType.Passkey -> linkPasskey(linkType, authToken)
                else -> {
                    // The path segment comes from apiPath(), so LinkType.Siwe posts to the link
                    // resource under "siwe".
                    val resource = LinkAccountResource(linkType.apiPath())
                    val body = linkType.requestBody()
                    val authType = AuthType.Authorization(authToken)
                    // The connectivity check sits inside this branch. The passkey branch does its
                    // own check in linkPasskey, so both paths are covered.
                    if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
                        ApiResult.Error.NoNetworkError
                    } else {
                        try {
                            val httpResponse: HttpResponse =
                                ktorWrapper.ktorProvider.httpClient.post(resource) {
                                    ktorWrapper.addAdditionalHeaders(this, authType)
                                    setBody(body)
                                }
                            // The body is read as text only. Parsing into a user happens after the
                            // when, in the two mapping stages.
                            val responseBody = runCatching { httpResponse.body<String>() }
                            responseBody.fold(
                                onSuccess = { ApiResult.Success(it) },
                                onFailure = {
                                    ApiResult.Error.GenericError(it, "The was an issue decoding the network response.")
                                },
                            )
                        } catch (e: ClientRequestException) {
                            // The error body is optional; a missing or undecodable one falls back to a generic message.
                            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                            // The status code, the parsed body (if any) and the original exception
                            // are all kept, so callers can inspect the server's reason.
                            ApiResult.Error.HttpError(
                                e.response.status.value,
                                errorBody,
                                e,
                                errorBody?.error ?: "Something went wrong",
                            )
                        } catch (e: HttpExceptions) {
                            // HttpExceptions are handled exactly like ClientRequestException
                            // above.
                            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                            ApiResult.Error.HttpError(
                                e.response.status.value,
                                errorBody,
                                e,
                                errorBody?.error ?: "Something went wrong",
                            )
                        } catch (e: SerializationException) {
                            // A serialization failure in the post call becomes SerializationError,
                            // separate from the later mapping errors with the same type.
                            ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
                        } catch (e: CancellationException) {
                            // Rethrowing keeps cancellation working, because the next branch would
                            // otherwise catch it as a plain Exception.
                            throw e
                        } catch (e: Exception) {
                            ApiResult.Error.GenericError(e, "Something went wrong")
                        }
                    }
                }
            }
        // The success path maps in two stages: raw string to LanviraUserResponse, then to
        // InternalLanviraUser. A null at either stage becomes a SerializationError, and errors from
        // earlier stages pass through unchanged.
        return when (response) {
            is ApiResult.Success -> {
                // A null from deserializeRawUser is treated as a parse failure of the response
                // text.
                val rawUser = authSessionResponseDeserializer.deserializeRawUser(response.value)
                if (rawUser == null) {
                    // The message is built from the simple class names, so it reads "Failed to map
                    // String to LanviraUserResponse". The same text is also used as the
                    // Throwable's message.
                    val error = "Failed to map ${String::class.simpleName} to ${LanviraUserResponse::class.simpleName}"
                    ApiResult.Error.SerializationError(exception = Throwable(error), humanReadableMessage = error)
                } else {
                    ApiResult.Success(rawUser)
                }
            }

            is ApiResult.Error -> response
        }.let { result ->
            when (result) {
                is ApiResult.Success -> {
                    // The second stage can also fail with null, and that is reported separately so
                    // the message names which mapping step broke.
                    val user = result.value.toInternalLanviraUser()
                    if (user == null) {
                        // Gives "Failed to map LanviraUserResponse to InternalLanviraUser", which
                        // tells a second-stage failure apart from the first-stage one.
                        val error = "Failed to map ${LanviraUserResponse::class.simpleName} to ${InternalLanviraUser::class.simpleName}"
                        ApiResult.Error.SerializationError(exception = Throwable(error), humanReadableMessage = error)
                    } else {
                        ApiResult.Success(user)
                    }
                }

                is ApiResult.Error -> result
            }
        }
    }

    /**
     * Posts the passkey registration to the link endpoint and returns the raw response text.
     */
    @Suppress("TooGenericExceptionCaught")
    private suspend fun linkPasskey(
        linkType: LinkType.Passkey,
        authToken: String,
    ): ApiResult<String> {
        // Uses the same PasskeyRegisterRequest shape as passkey sign-up, but it is posted to the
        // passkey link resource.
        val bodyObj = PasskeyRegisterRequest(linkType.credential.toApiFormat(), linkType.relyingParty)
        // Linking a passkey needs the user's access token, unlike the unauthenticated registration
        // login.
        val authType = AuthType.Authorization(authToken)
        // Returns early when confirmed offline, before the client is read.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }
        val client = ktorWrapper.ktorProvider.httpClient
        return try {
            val response = client.post(PasskeyLinkResource) {
                ktorWrapper.addAdditionalHeaders(this, authType)
                setBody(bodyObj)
            }
            // The text read is wrapped, so a readable response with an unreadable body is reported
            // rather than thrown.
            val responseBody = runCatching { response.body<String>() }
            val throwable = responseBody.exceptionOrNull()
            // getOrThrow below can't throw, because it only runs when no exception was captured.
            if (throwable == null) {
                ApiResult.Success(responseBody.getOrThrow())
            } else {
                // The captured decoding exception is kept as the cause of the GenericError.
                ApiResult.Error.GenericError(throwable, "The was an issue decoding the network response.")
            }
        } catch (e: ClientRequestException) {
            // The optional error body is decoded, and null is kept when it can't be read.
            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(e.response.status.value, errorBody, e, errorBody?.error ?: "Something went wrong")
        } catch (e: HttpExceptions) {
            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(e.response.status.value, errorBody, e, errorBody?.error ?: "Something went wrong")
        } catch (e: SerializationException) {
            // Serialization failures in the post become SerializationError.
            ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the catch-all so the coroutine can stop.
            throw e
        } catch (e: Exception) {
            // Any other exception becomes GenericError with the fixed message.
            ApiResult.Error.GenericError(e, "Something went wrong")
        }
    }

    /**
     * Posts a transfer request to the transfer resource, with a path chosen by
     * TransferType.apiPath() and a body that always includes the nonce, then decodes the returned
     * user in two stages.
     */
    override suspend fun transfer(
        transferType: TransferType,
        authToken: String
    ): ApiResult<InternalLanviraUser> {
        // The raw response body is requested as a string and decoded afterwards
        val stringResult: ApiResult<String> = ktorWrapper.postResult(
            TransferAccountResource(transferType.apiPath()),
            transferType.requestBody(),
            AuthType.Authorization(authToken)
        )

        // A network Error passes through as is. Only a successful body is deserialized, and a
        // failed deserialization becomes an Error tagged String to LanviraUserResponse.
        val userResponse = when (stringResult) {
            is ApiResult.Error -> stringResult
            is ApiResult.Success -> authSessionResponseDeserializer
                .deserializeRawUser(stringResult.value)
                .toApiResult(mappedFrom = String::class, mappedTo = LanviraUserResponse::class)
        }

        // A LanviraUserResponse that toInternalLanviraUser can't convert becomes an Error tagged
        // LanviraUserResponse to InternalLanviraUser. An earlier Error passes through.
        val userResult = when (userResponse) {
            is ApiResult.Error -> userResponse
            is ApiResult.Success -> userResponse.value
                .toInternalLanviraUser()
                .toApiResult(mappedFrom = LanviraUserResponse::class, mappedTo = InternalLanviraUser::class)
        }

        // This is an InternalLanviraUser on success, or the first Error produced along the way.
        return userResult
    }

    /**
     * Updates an email address or phone number on the signed-in account, posting old and new
     * values with the verification code, and returns the decoded user.
     */
    override suspend fun update(
        accountType: UpdateAccountType,
        authToken: String,
    ): ApiResult<InternalLanviraUser> {
        // UpdateAccountType.Sms maps to "passwordless_sms" and Email to "passwordless" under the
        // update resource.
        val resource = UpdateAccountResource(accountType.apiPath())
        val body = accountType.requestBody()
        val authType = AuthType.Authorization(authToken)

        // The network state is read once and checked before the client or the request is built.
        val networkState = ktorWrapper.networkStateManager.current
        if (networkState.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }

        val httpClient = ktorWrapper.ktorProvider.httpClient

        // Builds an HttpError, decoding the server's error body when it can be read.
        suspend fun asHttpResult(response: HttpResponse, throwable: Throwable): ApiResult<String> {
            // The value held in this variable is the decoded error body, or null when it can't be
            // read, not a throwable.
            val exception = runCatching {
                response.body<LanviraHttpErrorResponse?>()
            }.getOrNull()

            // Returned as ApiResult<String>, so it fits into the same result variable as the
            // success branch.
            return ApiResult.Error.HttpError(
                code = response.status.value,
                responseBody = exception,
                exception = throwable,
                humanReadableMessage = exception?.error ?: "Something went wrong",
            )
        }

        // Typed as ApiResult<*> because the success value changes from String to LanviraUserResponse
        // to InternalLanviraUser across the steps below.
        var result: ApiResult<*> = try {
            // runCatching is called on the response as its receiver, so body<String>() here reads
            // from that response.
            val rawResponse = httpClient.post(resource) {
                ktorWrapper.addAdditionalHeaders(builder = this, authType = authType)
                setBody(body)
            }.runCatching { body<String>() }

            // A body that can't be read becomes GenericError, and readable text becomes Success.
            rawResponse.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = {
                    ApiResult.Error.GenericError(
                        it,
                        "The was an issue decoding the network response.",
                    )
                },
            )
        } catch (exception: ClientRequestException) {
            // Both HTTP exception types share the local asHttpResult builder.
            asHttpResult(exception.response, exception)
        } catch (exception: HttpExceptions) {
            asHttpResult(exception.response, exception)
        } catch (exception: SerializationException) {
            ApiResult.Error.SerializationError(
                exception = exception,
                humanReadableMessage = "Something went wrong while serializing the response",
            )
        } catch (exception: CancellationException) {
            // Rethrown so cancellation propagates instead of becoming a GenericError below.
            throw exception
        } catch (exception: Exception) {
            ApiResult.Error.GenericError(
                exception = exception,
                "Something went wrong",
            )
        }

        // The deserializer runs only on a Success holding the response text. The class arguments
        // name the step's input and output types.
        result = result.flatMapSuccess(String::class, LanviraUserResponse::class) {
            authSessionResponseDeserializer.deserializeRawUser(it)
        }

        // The second step converts the decoded response into an InternalLanviraUser. The class
        // arguments name this step's input and output types.
        result = result.mapSuccess(LanviraUserResponse::class, InternalLanviraUser::class) { it.toInternalLanviraUser() }

        // The cast is unchecked. It relies on the two steps above leaving either an Error or a
        // Success whose value is an InternalLanviraUser.
        @Suppress("UNCHECKED_CAST")
        return result as ApiResult<InternalLanviraUser>
    }

    // Removes an account link, posts the request and maps the raw user response
    // into an internal user or an error result.
    override suspend fun unlink(
        accountType: UnlinkAccountType,
        authToken: String,
        mfaToken: String?,
    ): ApiResult<InternalLanviraUser> {
        // The unlink resource takes its segment from apiPath(), so UnlinkAccountType.OAuth posts
        // under "oauth".
        val request = UnlinkAccountResource(accountType.apiPath())
        // The body identifies which identity to remove, for example the address for SIWE or the
        // subject and provider for OAuth.
        val body = accountType.requestBody()
        val auth = AuthType.Authorization(authToken)

        // Returns NoNetworkError before any request when the device is confirmed offline.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected) {
            return ApiResult.Error.NoNetworkError
        }

        // Local helper shared by both HTTP exception branches. It reads the optional error body
        // and falls back to the default message.
        suspend fun handleHttpError(
            exception: Throwable,
            response: HttpResponse,
        ): ApiResult<String> {
            val errorData = runCatching { response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            val errorMessage = errorData?.error ?: "Something went wrong"
            return ApiResult.Error.HttpError(
                response.status.value,
                errorData,
                exception,
                errorMessage,
            )
        }

        val client = ktorWrapper.ktorProvider.httpClient
        val rawResponseResult: ApiResult<String> = try {
            val response =
                client.post(request) {
                    // The MFA header is added only when mfaToken is non-null, so a call without
                    // MFA sends no such header at all.
                    mfaToken?.let {
                        headers {
                            append("lanvira-mfa-token", it)
                        }
                    }
                    // Authorization and the other shared headers are added after the optional MFA
                    // header, in the same request builder.
                    ktorWrapper.addAdditionalHeaders(this, auth)
                    setBody(body)
                }

            // A readable body becomes Success and an unreadable one becomes GenericError. Parsing
            // into a user happens in the next step.
            runCatching { response.body<String>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = { ApiResult.Error.GenericError(it, "The was an issue decoding the network response.") },
            )
        } catch (clientException: ClientRequestException) {
            handleHttpError(clientException, clientException.response)
        } catch (httpException: HttpExceptions) {
            handleHttpError(httpException, httpException.response)
        } catch (serializationException: SerializationException) {
            ApiResult.Error.SerializationError(serializationException, "Something went wrong while serializing the response")
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            ApiResult.Error.GenericError(exception, "Something went wrong")
        }

        // First stage: the response text becomes a LanviraUserResponse. Null from the deserializer
        // becomes SerializationError, and earlier errors pass through.
        val providerResultDto: ApiResult<LanviraUserResponse> = when (rawResponseResult) {
            is ApiResult.Success -> {
                val userResponse = authSessionResponseDeserializer.deserializeRawUser(rawResponseResult.value)

                if (userResponse == null) {
                    val nullErrorMessage = "Failed to map ${String::class.simpleName} to ${LanviraUserResponse::class.simpleName}"
                    ApiResult.Error.SerializationError(Throwable(nullErrorMessage), nullErrorMessage)
                } else {
                    ApiResult.Success(userResponse)
                }
            }
            is ApiResult.Error -> rawResponseResult
        }

        // Second stage: LanviraUserResponse becomes InternalLanviraUser, again turning null into
        // SerializationError.
        val internalResultDto: ApiResult<InternalLanviraUser> = when (providerResultDto) {
            is ApiResult.Success -> {
                val userDTO = providerResultDto.value.toInternalLanviraUser()

                if (userDTO == null) {
                    val nullErrorMessage = "Failed to map ${LanviraUserResponse::class.simpleName} to ${InternalLanviraUser::class.simpleName}"
                    ApiResult.Error.SerializationError(Throwable(nullErrorMessage), nullErrorMessage)
                } else {
                    ApiResult.Success(userDTO)
                }
            }
            is ApiResult.Error -> providerResultDto
        }

        // This is the user on success, or the first Error from the request or either mapping
        // stage.
        return internalResultDto
    }

    /**
     * Removes one passkey credential by id through the unlink resource. It optionally sends an MFA
     * token and tells the server through removeAsMfa whether to also drop it as an MFA method.
     */
    override suspend fun unlinkPasskey(
        credentialId: String,
        removeAsMfa: Boolean,
        authToken: String,
        mfaToken: String?,
    ): ApiResult<InternalLanviraUser> {
        // Checked first, so no request is built while confirmed offline.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected) {
            return ApiResult.Error.NoNetworkError
        }
        val responseResult: ApiResult<String> = try {
            // The path is fixed to "passkeys" here instead of coming from UnlinkAccountType, which
            // has no passkey case.
            val response: HttpResponse = ktorWrapper.ktorProvider.httpClient.post(UnlinkAccountResource("passkeys")) {
                // The MFA header is only appended when a token was supplied.
                if (mfaToken != null) {
                    headers {
                        append("lanvira-mfa-token", mfaToken)
                    }
                }
                ktorWrapper.addAdditionalHeaders(this, AuthType.Authorization(authToken))
                // The body carries the credential id and the removeAsMfa flag as a
                // PasskeyUnlinkRequest.
                setBody(PasskeyUnlinkRequest(credentialId, removeAsMfa))
            }
            // Text reading is wrapped, so an unreadable body becomes GenericError instead of an
            // exception.
            runCatching { response.body<String>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = { ApiResult.Error.GenericError(it, "The was an issue decoding the network response.") },
            )
        } catch (e: ClientRequestException) {
            // A missing or undecodable error body becomes null, and the message then falls back to
            // the default.
            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            val errorMessage = errorBody?.error ?: "Something went wrong"
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorBody,
                e,
                errorMessage,
            )
        } catch (e: HttpExceptions) {
            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            val errorMessage = errorBody?.error ?: "Something went wrong"
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorBody,
                e,
                errorMessage,
            )
        } catch (e: SerializationException) {
            // Serialization failures from the post are reported as SerializationError.
            ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the catch-all.
            throw e
        } catch (e: Exception) {
            // Other failures become GenericError with the fixed message.
            ApiResult.Error.GenericError(e, "Something went wrong")
        }
        // Raw JSON -> user response; a null mapping becomes a serialization error.
        val userResponseResult: ApiResult<LanviraUserResponse> = when (responseResult) {
            is ApiResult.Success -> {
                // A null result means the text could not be parsed into a user response.
                val userResponse = authSessionResponseDeserializer.deserializeRawUser(responseResult.value)
                if (userResponse == null) {
                    val message = "Failed to map ${String::class.simpleName} to ${LanviraUserResponse::class.simpleName}"
                    ApiResult.Error.SerializationError(Throwable(message), message)
                } else {
                    ApiResult.Success(userResponse)
                }
            }
            is ApiResult.Error -> responseResult
        }
        // User response -> internal user; a null mapping becomes a serialization error.
        return when (userResponseResult) {
            is ApiResult.Success -> {
                // A null here means the parsed response could not be turned into an internal user.
                val user = userResponseResult.value.toInternalLanviraUser()
                if (user == null) {
                    val message =
                        "Failed to map ${LanviraUserResponse::class.simpleName} to ${InternalLanviraUser::class.simpleName}"
                    ApiResult.Error.SerializationError(Throwable(message), message)
                } else {
                    ApiResult.Success(user)
                }
            }
            is ApiResult.Error -> userResponseResult
        }
    }

    // Requests a SIWE message from the init resource and maps the response or the failure
    // into an ApiResult.
    override suspend fun generateSiweMessage(walletAddress: String): ApiResult<InternalSiweMessage> {
        /** Default error message */
        var errorMessage = "Something went wrong"

        // Offline calls return NoNetworkError before the request is made.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }

        // The response is decoded straight into GenerateSiweMessageResponse, with no intermediate
        // string.
        val result: ApiResult<GenerateSiweMessageResponse> = try {
            val response =
                ktorWrapper.ktorProvider.httpClient.post(SiweInitResource) {
                    ktorWrapper.addAdditionalHeaders(this, AuthType.None)
                    // The body is a single-entry map holding the wallet address under "address".
                    // The request is unauthenticated.
                    setBody(mapOf("address" to walletAddress))
                }
            // Decoding failures are reported as a generic error instead of being thrown
            runCatching { response.body<GenerateSiweMessageResponse>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = {
                    ApiResult.Error.GenericError(it, "The was an issue decoding the network response.")
                },
            )
        } catch (ex: ClientRequestException) {
            // The optional error body is decoded, and a failure gives null.
            val errorBody = runCatching { ex.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            // Overwrites the shared default only when the body has an error field. Otherwise
            // "Something went wrong" stays.
            errorMessage = errorBody?.error ?: errorMessage
            ApiResult.Error.HttpError(
                ex.response.status.value,
                errorBody,
                ex,
                errorMessage,
            )
        } catch (ex: HttpExceptions) {
            val errorBody = runCatching { ex.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            errorMessage = errorBody?.error ?: errorMessage
            ApiResult.Error.HttpError(
                ex.response.status.value,
                errorBody,
                ex,
                errorMessage,
            )
        } catch (ex: SerializationException) {
            // Serialization failures in the post become SerializationError.
            ApiResult.Error.SerializationError(ex, "Something went wrong while serializing the response")
        } catch (ex: CancellationException) {
            // Cancellation is rethrown before the catch-all below.
            throw ex
        } catch (ex: Exception) {
            // Any other failure becomes GenericError.
            ApiResult.Error.GenericError(ex, "Something went wrong")
        }

        // A successful response still needs converting. A null from toInternalSiweMessage becomes
        // SerializationError naming both types.
        return when (result) {
            is ApiResult.Success -> {
                // Successfully returns internal representation of SIWE message
                val transformResult = result.value.toInternalSiweMessage()
                // Null means the server response lacked what the internal SIWE message needs.
                if (transformResult == null) {
                    val message =
                        "Failed to map " + GenerateSiweMessageResponse::class.simpleName +
                            " to " + InternalSiweMessage::class.simpleName
                    ApiResult.Error.SerializationError(Throwable(message), message)
                } else {
                    ApiResult.Success(transformResult)
                }
            }

            is ApiResult.Error -> result
        }
    }

    /**
     * Requests a SIWS message for the wallet address from the SIWS init resource, with the same
     * request and error handling as the SIWE variant.
     */
    override suspend fun generateSiwsMessage(walletAddress: String): ApiResult<InternalSiwsMessage> {
        val result: ApiResult<GenerateSiwsMessageResponse> =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected) {
                // The offline check is part of the if-else expression, so result always has a
                // value and no early return is needed.
                ApiResult.Error.NoNetworkError
            } else try {
                // Unauthenticated post with the wallet address as the only body field.
                val response = ktorWrapper.ktorProvider.httpClient.post(SiwsInitResource) {
                    ktorWrapper.addAdditionalHeaders(this, AuthType.None)
                    setBody(mapOf("address" to walletAddress))
                }
                // A body that cannot be decoded is reported as a generic error rather than thrown
                runCatching {
                    // Decoded into the typed response, and a failure becomes GenericError through
                    // the fold.
                    response.body<GenerateSiwsMessageResponse>()
                }.fold(
                    onSuccess = { ApiResult.Success(it) },
                    onFailure = {
                        ApiResult.Error.GenericError(it, "The was an issue decoding the network response.")
                    }
                )
            } catch (e: ClientRequestException) {
                // The error body is optional, and null is kept when it can't be decoded.
                val errorResponse = runCatching {
                    e.response.body<LanviraHttpErrorResponse?>()
                }.getOrNull()

                // Named arguments make clear which value is the status code and which is the
                // message.
                ApiResult.Error.HttpError(
                    code = e.response.status.value,
                    responseBody = errorResponse,
                    exception = e,
                    humanReadableMessage = errorResponse?.error ?: "Something went wrong"
                )
            } catch (e: HttpExceptions) {
                val errorResponse = runCatching {
                    e.response.body<LanviraHttpErrorResponse?>()
                }.getOrNull()
                // Same HttpError mapping for HttpExceptions as for ClientRequestException.
                ApiResult.Error.HttpError(
                    code = e.response.status.value,
                    responseBody = errorResponse,
                    exception = e,
                    humanReadableMessage = errorResponse?.error ?: "Something went wrong"
                )
            } catch (e: SerializationException) {
                // Serialization failures from the request become SerializationError.
                ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not turned into an error result.
                throw e
            } catch (e: Exception) {
                // Any remaining exception becomes GenericError.
                ApiResult.Error.GenericError(e, "Something went wrong")
            }

        // The decoded response is converted to InternalSiwsMessage, and a null conversion becomes
        // SerializationError naming both types.
        return when (result) {
            is ApiResult.Success -> {
                val mapped = result.value.toInternalSiwsMessage()
                if (mapped == null) {
                    // Gives "Failed to map GenerateSiwsMessageResponse to InternalSiwsMessage" as
                    // both the throwable and human-readable text.
                    val message = "Failed to map " +
                        GenerateSiwsMessageResponse::class.simpleName + " to " +
                        InternalSiwsMessage::class.simpleName
                    ApiResult.Error.SerializationError(Throwable(message), message)
                } else {
                    ApiResult.Success(mapped)
                }
            }
            is ApiResult.Error -> result
        }
    }

    /**
     * Refreshes the current authentication session by exchanging the provided [refreshToken]
     * for a new session.
     *
     * @param authToken The current authentication token in use
     * @param refreshToken The refresh token to use for obtaining a new session.
     * @param currentLoginMethod The current login method in use
     *
     * @return [ApiResult<AuthSessionResponse>]: The refresh response converted together with [currentLoginMethod] into an [AuthSessionResponse]
     */
    override suspend fun refreshSession(
        authToken: String,
        refreshToken: String,
        currentLoginMethod: LoginMethod,
    ): ApiResult<AuthSessionResponse> {
        // The offline case is folded into this expression, so a NoNetworkError still goes through
        // the session conversion below.
        val response: ApiResult<String> =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
                ApiResult.Error.NoNetworkError
            } else {
                val client = ktorWrapper.ktorProvider.httpClient
                try {
                    val httpResponse =
                        client.post(RefreshSessionResource) {
                            // The current access token goes in the Authorization header, while the
                            // refresh token travels in the body.
                            ktorWrapper.addAdditionalHeaders(this, AuthType.Authorization(accessToken = authToken))
                            // The body is a single-entry map with the key "refresh_token".
                            setBody(mapOf("refresh_token" to refreshToken))
                        }
                    // The text read is wrapped, and the captured exception is checked explicitly
                    // below.
                    val responseBody = runCatching { httpResponse.body<String>() }
                    val throwable = responseBody.exceptionOrNull()
                    if (throwable == null) {
                        // getOrThrow can't throw here because the exception was already found to
                        // be null.
                        ApiResult.Success(responseBody.getOrThrow())
                    } else {
                        ApiResult.Error.GenericError(
                            throwable,
                            "The was an issue decoding the network response.",
                        )
                    }
                } catch (e: ClientRequestException) {
                    // The error body is optional; a failure to decode it yields null.
                    val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                    // The server's optional error body is kept with the status code, and the
                    // message falls back to the default.
                    ApiResult.Error.HttpError(
                        e.response.status.value,
                        errorBody,
                        e,
                        errorBody?.error ?: "Something went wrong",
                    )
                } catch (e: HttpExceptions) {
                    val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                    ApiResult.Error.HttpError(
                        e.response.status.value,
                        errorBody,
                        e,
                        errorBody?.error ?: "Something went wrong",
                    )
                } catch (e: SerializationException) {
                    // Serialization failures in the post become SerializationError.
                    ApiResult.Error.SerializationError(
                        e,
                        "Something went wrong while serializing the response",
                    )
                } catch (e: CancellationException) {
                    // Rethrown so the caller's cancellation stops the refresh.
                    throw e
                } catch (e: Exception) {
                    // Other exceptions become GenericError with the fixed message.
                    ApiResult.Error.GenericError(e, "Something went wrong")
                }
            }

        // Reuses the caller's currentLoginMethod, because no login type is involved in a refresh
        // to derive one from.
        return convertAuthResponseToInternalSession(
            authResponse = response,
            loginMethod = currentLoginMethod,
        )
    }

    /**
     * Ends the session on the server using the given access token. Success carries only Unit.
     */
    override suspend fun logoutSession(accessToken: String): ApiResult<Unit> {

        // Logout sends the access token being ended as Authorization.
        val authType = AuthType.Authorization(accessToken)

        // A confirmed disconnect returns NoNetworkError before the request is built.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }
        val client = ktorWrapper.ktorProvider.httpClient
        return try {
            val response = client
                .post(LogoutSessionResource) {
                    ktorWrapper.addAdditionalHeaders(
                        builder = this,
                        authType = authType,
                    )
                    // An explicit empty map is sent, so the request carries an empty JSON object
                    // rather than no body.
                    setBody(
                        mapOf<String, String>(), // empty body
                    )
                }
            // A response that cannot be decoded is reported as a generic error
            val decoded = runCatching {
                // The body is consumed as Unit through the call, so only whether reading succeeds
                // matters.
                response.call.body<Unit>()
            }
            val throwable = decoded.exceptionOrNull()
            if (throwable == null) {
                // Any readable response counts as success, and its content is ignored.
                ApiResult.Success(Unit)
            } else {
                ApiResult.Error.GenericError(
                    exception = throwable,
                    humanReadableMessage = "The was an issue decoding the network response.",
                )
            }
        } catch (ex: ClientRequestException) {
            // The return inside the catch exits the method directly with the HttpError built by
            // httpErrorResult.
            return ex.response.httpErrorResult(
                cause = ex,
            )
        } catch (ex: HttpExceptions) {
            return ex.response.httpErrorResult(
                cause = ex,
            )
        } catch (ex: SerializationException) {
            // Serialization failures from the post become SerializationError.
            ApiResult.Error.SerializationError(
                exception = ex,
                humanReadableMessage = "Something went wrong while serializing the response",
            )
        } catch (ex: CancellationException) {
            // Cancellation is rethrown before the catch-all.
            throw ex
        } catch (ex: Exception) {
            // Any other exception becomes GenericError.
            ApiResult.Error.GenericError(
                exception = ex,
                humanReadableMessage = "Something went wrong",
            )
        }
    }

    /**
     * Maps unsuccessful HTTP response to appropriate error.
     * @param cause the exception thrown for the unsuccessful response
     */
    private suspend fun HttpResponse.httpErrorResult(
        cause: Throwable,
    ): ApiResult<Unit> {
        // Reads the error body through call, and any decoding failure yields null instead of
        // throwing.
        val response = runCatching {
            this.call.body<LanviraHttpErrorResponse?>()
        }.getOrNull()
        // Built with named arguments, so the argument order differs from the positional calls
        // elsewhere but the fields are the same.
        return ApiResult.Error.HttpError(
            responseBody = response,
            humanReadableMessage = response?.error ?: "Something went wrong",
            exception = cause,
            code = this.status.value,
        )
    }

    /**
     * Fetches the current user with a GET and returns the internal user together with the identity
     * token from the response.
     */
    override suspend fun refreshUser(
        authToken: String,
    ): ApiResult<RefreshUserResult> {
        // The access token is sent as Authorization, since this request reads the signed-in user.
        val authType = AuthType.Authorization(authToken)
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }

        val result: ApiResult<String> =
            try {
                val httpClient = ktorWrapper.ktorProvider.httpClient
                // This is a GET, so no body is set. Only the shared headers are added.
                val response =
                    httpClient
                        .get(RefreshUserResource) {
                            ktorWrapper.addAdditionalHeaders(this, authType)
                        }
                // The text read is wrapped, and an unreadable body becomes GenericError.
                runCatching { response.body<String>() }
                    .fold(
                        onSuccess = { ApiResult.Success(it) },
                        onFailure = {
                            ApiResult.Error.GenericError(
                                it,
                                "The was an issue decoding the network response.",
                            )
                        },
                    )
            } catch (e: ClientRequestException) {
                // The error body is optional; fall back to a generic message when it can't be read
                val errorResponse =
                    runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                // The status code and optional parsed body are kept, and the message falls back to
                // the default.
                ApiResult.Error.HttpError(
                    e.response.status.value,
                    errorResponse,
                    e,
                    errorResponse?.error ?: "Something went wrong",
                )
            } catch (e: HttpExceptions) {
                val errorResponse =
                    runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                // HttpExceptions are mapped the same way as ClientRequestException.
                ApiResult.Error.HttpError(
                    e.response.status.value,
                    errorResponse,
                    e,
                    errorResponse?.error ?: "Something went wrong",
                )
            } catch (e: SerializationException) {
                // Serialization failures from the request become SerializationError.
                ApiResult.Error.SerializationError(
                    e,
                    "Something went wrong while serializing the response",
                )
            } catch (e: CancellationException) {
                // Rethrown so cancellation propagates past the catch-all.
                throw e
            } catch (e: Exception) {
                // Other exceptions become GenericError.
                ApiResult.Error.GenericError(e, "Something went wrong")
            }

        val response =
            result.flatMap {
                // The body carries the identity token, so it is not written to the log
                lanviraLogger.internal("users/me response received")
                val message =
                    "Failed to map ${String::class.simpleName} to ${RefreshUserResponse::class.simpleName}"
                // Uses deserializeUser, not deserializeRawUser, because this response is parsed as
                // a RefreshUserResponse with an identity token. Null becomes SerializationError.
                val response =
                    authSessionResponseDeserializer
                        .deserializeUser(it)
                        ?.let { ApiResult.Success(it) }
                        ?: ApiResult.Error.SerializationError(
                            Throwable(message),
                            message,
                        )
                response
            }

        // On success the nested user is converted with toInternalLanviraUser and paired with the
        // identity token. Errors from earlier steps are not touched by this block.
        return response.map {
            RefreshUserResult(
                it.user.toInternalLanviraUser(),
                it.identityToken,
            )
        }
    }

    /**
     * Shared decoding step for authenticate and refreshSession. The response text is deserialized
     * into a raw session response, which the mapper then combines with the given login method.
     */
    private fun convertAuthResponseToInternalSession(
        authResponse: ApiResult<String>,
        loginMethod: LoginMethod
    ): ApiResult<AuthSessionResponse> {
        // Raw JSON -> RawAuthSessionResponse -> AuthSessionResponse; a null step becomes a SerializationError
        val mapToInternalAuthSessionResponse = authResponse.map {
            // Logs the full raw response text through the internal logger before it is parsed.
            lanviraLogger.internal("Authenticate API raw JSON response:\n$it")
            // The deserializer turns the text into the raw session response that the next map step
            // receives.
            authSessionResponseDeserializer.deserialize(it)
        }.map { rawAuthSessionResponse ->
            lanviraLogger.internal("Authenticate API response: $rawAuthSessionResponse")
            // The mapper is called as a function with both the raw response and the login method,
            // so the resulting session records how the user signed in.
            mapRawAuthSessionResponseToAuthSessionResponse(
                rawAuthSessionResponse,
                loginMethod
            )
        }

        return mapToInternalAuthSessionResponse
    }

    /**
     * Asks the server to send a one-time code by email or SMS. Success requires both a readable
     * response and a true success flag.
     */
    override suspend fun sendOtp(
        otpRequestType: OtpRequestType
    ): ApiResult<Unit> {
        // OtpRequestType.Phone maps to "passwordless_sms" and Email to "passwordless".
        val sendOtpRequest =
            SendOtpResource(apiPath = otpRequestType.apiPath())
        // The body keys differ by type: "email" for Email and "phoneNumber" for Phone.
        val body = otpRequestType.requestBody()

        // Offline calls return NoNetworkError before the request is made.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }

        val responseResult = try {
            val response = ktorWrapper.ktorProvider.httpClient.post(sendOtpRequest) {
                // The OTP request is sent without authorization.
                ktorWrapper.addAdditionalHeaders(this, AuthType.None)
                setBody(body)
            }
            // The response is decoded as OtpInitResponse so its success flag can be checked
            // afterwards.
            runCatching { response.body<OtpInitResponse>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = {
                    ApiResult.Error.GenericError(
                        exception = it,
                        humanReadableMessage = "The was an issue decoding the network response."
                    )
                }
            )
        } catch (e: ClientRequestException) {
            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            // The optional error body is kept, and a missing error field leaves the default
            // message.
            ApiResult.Error.HttpError(
                code = e.response.status.value,
                responseBody = errorBody,
                exception = e,
                humanReadableMessage = errorBody?.error ?: "Something went wrong"
            )
        } catch (e: HttpExceptions) {
            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                code = e.response.status.value,
                responseBody = errorBody,
                exception = e,
                humanReadableMessage = errorBody?.error ?: "Something went wrong"
            )
        } catch (e: SerializationException) {
            // Serialization failures from the post become SerializationError.
            ApiResult.Error.SerializationError(
                exception = e,
                humanReadableMessage = "Something went wrong while serializing the response"
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the catch-all.
            throw e
        } catch (e: Exception) {
            ApiResult.Error.GenericError(
                exception = e,
                humanReadableMessage = "Something went wrong"
            )
        }

        // A decoded response with success false becomes GenericError wrapping an
        // AuthenticationException, so an HTTP success can still fail here.
        return responseResult.flatMap { result ->
            if (result.success) {
                ApiResult.Success(Unit)
            } else {
                ApiResult.Error.GenericError(
                    exception = AuthenticationException("Error sending OTP."),
                    humanReadableMessage = "Error sending OTP."
                )
            }
        }
    }

    /**
     * Posts the passkey registration init body, decodes the response or the error body,
     * and maps the decoded options to their native form.
     */
    override suspend fun generatePasskeySignupOptions(relyingParty: String): ApiResult<RegistrationOptions> {
        // The body is a single map entry, so relying party "rp" is sent as {"relying_party":
        // "rp"}.
        val requestBody = relyingParty.toPasskeyInitRequestBody()
        val authType: AuthType = AuthType.None

        // The whole method is one expression, and the offline case returns NoNetworkError without
        // a request.
        return if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected) {
            ApiResult.Error.NoNetworkError
        } else {
            // The result of the try is bound as the when subject, so both the network errors and
            // the decoded options are handled in one place.
            when (
                val result =
                    try {
                        val response =
                            ktorWrapper.ktorProvider.httpClient.post(PasskeyRegisterInitResource) {
                                ktorWrapper.addAdditionalHeaders(this, authType)
                                setBody(requestBody)
                            }
                        // Decodes into the API registration options response, and a failure
                        // becomes GenericError.
                        runCatching { response.body<ApiRegistrationOptionsResponse>() }
                            .fold(
                                onSuccess = { ApiResult.Success(it) },
                                onFailure = {
                                    ApiResult.Error.GenericError(
                                        it,
                                        "The was an issue decoding the network response.",
                                    )
                                },
                            )
                    } catch (exception: ClientRequestException) {
                        // A missing or undecodable error body still yields an HTTP error
                        val errorBody =
                            runCatching { exception.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                        // The error body is kept when it can be read, and the message falls back
                        // otherwise.
                        ApiResult.Error.HttpError(
                            exception.response.status.value,
                            errorBody,
                            exception,
                            errorBody?.error ?: "Something went wrong",
                        )
                    } catch (exception: HttpExceptions) {
                        val errorBody =
                            runCatching { exception.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                        ApiResult.Error.HttpError(
                            exception.response.status.value,
                            errorBody,
                            exception,
                            errorBody?.error ?: "Something went wrong",
                        )
                    } catch (exception: SerializationException) {
                        // Serialization failures from the post become SerializationError.
                        ApiResult.Error.SerializationError(
                            exception,
                            "Something went wrong while serializing the response",
                        )
                    } catch (exception: CancellationException) {
                        // Rethrown before the catch-all so cancellation is not reported as an
                        // error.
                        throw exception
                    } catch (exception: Exception) {
                        ApiResult.Error.GenericError(exception, "Something went wrong")
                    }
            ) {
                is ApiResult.Success -> {
                    // The nested options are converted to the native type. A null conversion
                    // becomes SerializationError naming both types.
                    result.value.options.toNative()
                        ?.let { ApiResult.Success(it) }
                        ?: run {
                            val message =
                                "Failed to map ${ApiRegistrationOptionsResponse::class.simpleName} to ${RegistrationOptions::class.simpleName}"
                            ApiResult.Error.SerializationError(Throwable(message), message)
                        }
                }

                is ApiResult.Error -> result
            }
        }
    }

    /**
     * Fetches passkey sign-in options for the relying party without authorization and converts
     * them to native AuthenticationOptions.
     */
    override suspend fun generatePasskeyAuthenticationOptions(relyingParty: String): ApiResult<AuthenticationOptions> {
        val requestBody = relyingParty.toPasskeyInitRequestBody()
        // Returns NoNetworkError before the request when the current state is a confirmed
        // disconnect.
        if (isConfirmedDisconnected(ktorWrapper.networkStateManager.current)) {
            return ApiResult.Error.NoNetworkError
        }

        val result =
            try {
                val call =
                    ktorWrapper.ktorProvider.httpClient.post(
                        PasskeyAuthenticateInitResource,
                    ) {
                        // Shared headers are added with no authorization before the body fields
                        // are set.
                        ktorWrapper.addAdditionalHeaders(this, AuthType.None)
                        // Outgoing content is sent as is; any other body keeps its type for serialization.
                        @OptIn(InternalAPI::class)
                        when (requestBody) {
                            is OutgoingContent -> {
                                // Already-encoded content is used as the body directly, with no
                                // type info because it needs no serialization.
                                body = requestBody
                                bodyType = null
                            }
                            null -> {
                                body = NullBody
                                bodyType = typeInfo<Map<String, String>>()
                            }
                            else -> {
                                // A map body keeps the Map<String, String> type info so the
                                // client's serialization can pick a serializer for it.
                                body = requestBody
                                bodyType = typeInfo<Map<String, String>>()
                            }
                        }
                    }
                // runCatching is called on the response, so body() decodes that response into the
                // options type.
                val responseBody = call.runCatching { body<ApiAuthenticationOptionsResponse>() }
                val decodeError = responseBody.exceptionOrNull()
                if (decodeError == null) {
                    // getOrThrow can't throw, because this branch runs only when no decoding error
                    // was captured.
                    ApiResult.Success(responseBody.getOrThrow())
                } else {
                    ApiResult.Error.GenericError(decodeError, "The was an issue decoding the network response.")
                }
            } catch (e: ClientRequestException) {
                // The optional error body is read with the response as receiver, and a failure
                // yields null.
                val responseBody = e.response.runCatching { body<LanviraHttpErrorResponse?>() }.getOrNull()
                val errorMessage =
                    responseBody?.error ?: "Something went wrong"
                ApiResult.Error.HttpError(
                    e.response.status.value,
                    responseBody,
                    e,
                    errorMessage,
                )
            } catch (e: HttpExceptions) {
                val responseBody = e.response.runCatching { body<LanviraHttpErrorResponse?>() }.getOrNull()
                val errorMessage =
                    responseBody?.error ?: "Something went wrong"
                ApiResult.Error.HttpError(
                    e.response.status.value,
                    responseBody,
                    e,
                    errorMessage,
                )
            } catch (e: SerializationException) {
                // Serialization failures in the post become SerializationError.
                ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the catch-all.
                throw e
            } catch (e: Exception) {
                // Other exceptions become GenericError.
                ApiResult.Error.GenericError(e, "Something went wrong")
            }

        return when (result) {
            is ApiResult.Success -> {
                val options =
                    result.value.options.toNative()
                        ?: run {
                            val errorMessage =
                                "Failed to map ${ApiAuthenticationOptionsResponse::class.simpleName} to " +
                                    AuthenticationOptions::class.simpleName
                            // This return leaves generatePasskeyAuthenticationOptions itself from
                            // inside run, so the Success wrap below is skipped when conversion
                            // gives null.
                            return ApiResult.Error.SerializationError(Throwable(errorMessage), errorMessage)
                        }
                ApiResult.Success(options)
            }
            is ApiResult.Error -> result
        }
    }

  /**
   * Fetches passkey registration options for linking a passkey to the signed-in account, sending
   * the access token as Authorization.
   */
  override suspend fun generatePasskeyLinkOptions(relyingParty: String, authToken: String): ApiResult<RegistrationOptions> {
    val requestBody = relyingParty.toPasskeyInitRequestBody()
    val authType = AuthType.Authorization(authToken)

    // The offline case is part of this expression, so callResult always holds a value before the
    // conversion step.
    val callResult: ApiResult<ApiRegistrationOptionsResponse> =
      if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
        ApiResult.Error.NoNetworkError
      } else {
        try {
          // Posted to the link init resource, unlike sign-up, which uses the register init
          // resource.
          val response = ktorWrapper.ktorProvider.httpClient.post(PasskeyLinkInitResource) {
            ktorWrapper.addAdditionalHeaders(this, authType)
            setBody(requestBody)
          }
          // A body that cannot be decoded is reported as a generic error, not thrown
          val decoded = response.runCatching { body<ApiRegistrationOptionsResponse>() }
          val decodeError = decoded.exceptionOrNull()
          if (decodeError == null) {
            // getOrThrow is reached only when decodeError is null, so it returns the decoded
            // value.
            ApiResult.Success(decoded.getOrThrow())
          } else {
            ApiResult.Error.GenericError(decodeError, "The was an issue decoding the network response.")
          }
        } catch (exception: ClientRequestException) {
          // The server may describe the failure in a LanviraHttpErrorResponse body
          val errorBody = exception.response.runCatching { body<LanviraHttpErrorResponse?>() }.getOrNull()
          ApiResult.Error.HttpError(
            exception.response.status.value,
            errorBody,
            exception,
            errorBody?.error ?: "Something went wrong",
          )
        } catch (exception: HttpExceptions) {
          val errorBody = exception.response.runCatching { body<LanviraHttpErrorResponse?>() }.getOrNull()
          ApiResult.Error.HttpError(
            exception.response.status.value,
            errorBody,
            exception,
            errorBody?.error ?: "Something went wrong",
          )
        } catch (exception: SerializationException) {
          // Serialization failures in the post become SerializationError.
          ApiResult.Error.SerializationError(exception, "Something went wrong while serializing the response")
        } catch (exception: CancellationException) {
          // Cancellation is rethrown before the catch-all.
          throw exception
        } catch (exception: Exception) {
          // Any remaining exception becomes GenericError.
          ApiResult.Error.GenericError(exception, "Something went wrong")
        }
      }

    // The decoded response is converted to native registration options, and a null conversion
    // becomes SerializationError naming both types.
    val registrationOptionsResult: ApiResult<RegistrationOptions> = when (callResult) {
      is ApiResult.Success -> {
        val registrationOptions = callResult.value.options.toNative()
        if (registrationOptions == null) {
          val message = "Failed to map ${ApiRegistrationOptionsResponse::class.simpleName} to ${RegistrationOptions::class.simpleName}"
          ApiResult.Error.SerializationError(Throwable(message), message)
        } else {
          ApiResult.Success(registrationOptions)
        }
      }
      is ApiResult.Error -> callResult
    }

    // Either the native options or the first error from the request or the conversion.
    return registrationOptionsResult
  }
}


/**
 * Maps each login type to the method recorded on the session. The when has no else branch, so a
 * new LoginType subtype won't compile until it is added here.
 */
internal fun LoginType.toLoginMethod(): LoginMethod {
  return when (this) {
    is LoginType.CustomAccessToken -> LoginMethod.CustomAccessToken
    is LoginType.Sms -> LoginMethod.Sms
    is LoginType.Email -> LoginMethod.Email
    is LoginType.Siwe -> LoginMethod.Siwe
    is LoginType.Siws -> LoginMethod.Siws
    is LoginType.OAuth -> LoginMethod.Oauth
    is LoginType.PasskeyRegistration,
    is LoginType.PasskeyAuthentication -> LoginMethod.Passkey
  }
}

/**
 * Path segment under the authenticate resource. Both passkey types share "passkeys" and differ
 * only in how authenticate builds their bodies.
 */
private fun LoginType.apiPath(): String {
  return when (this) {
    is LoginType.CustomAccessToken -> "custom_jwt_account"
    is LoginType.Sms -> "passwordless_sms"
    is LoginType.Email -> "passwordless"
    is LoginType.Siwe -> "siwe"
    is LoginType.Siws -> "siws"
    is LoginType.OAuth -> "oauth"
    is LoginType.PasskeyRegistration,
    is LoginType.PasskeyAuthentication -> "passkeys"
  }
}

/**
 * Update paths reuse the passwordless segments, "passwordless" for email and "passwordless_sms"
 * for SMS.
 */
private fun UpdateAccountType.apiPath(): String {
  return when (this) {
    is UpdateAccountType.Email -> "passwordless"
    is UpdateAccountType.Sms -> "passwordless_sms"
  }
}

/**
 * Unlink has no passkey case. unlinkPasskey supplies its "passkeys" segment directly.
 */
private fun UnlinkAccountType.apiPath(): String {
  return when (this) {
    is UnlinkAccountType.Email -> "passwordless"
    is UnlinkAccountType.Sms -> "passwordless_sms"
    is UnlinkAccountType.Siwe -> "siwe"
    is UnlinkAccountType.Siws -> "siws"
    is UnlinkAccountType.OAuth -> "oauth"
  }
}

/**
 * Values are typed nullable, so a null field stays in the map as a key with a null value rather
 * than being dropped. The passkey types return an empty map, which authenticate never sends.
 */
private fun LoginType.requestBody(): Map<String, String?> {
  return when (this) {
    is LoginType.CustomAccessToken -> mapOf("token" to token)

    is LoginType.Sms -> mapOf(
      "phoneNumber" to phoneNumber,
      "code" to code
    )

    is LoginType.Email -> mapOf(
      "email" to emailAddress,
      "code" to code
    )

    is LoginType.Siwe -> params.toRequestBody()

    is LoginType.Siws -> params.toSiwsRequestBody()

    is LoginType.OAuth -> mapOf(
      "authorization_code" to authorizationCode,
      "code_verifier" to codeVerifier,
      "state_code" to stateCode
    )

    is LoginType.PasskeyAuthentication,
    is LoginType.PasskeyRegistration -> emptyMap()
  }
}

/**
 * Email uses camelCase keys while SMS uses snake_case. Each key must match the server's field name
 * exactly.
 */
private fun UpdateAccountType.requestBody(): Map<String, String?> {
  return when (this) {
    is UpdateAccountType.Email -> mapOf(
      "oldAddress" to oldEmail,
      "newAddress" to newEmail,
      "code" to code
    )

    is UpdateAccountType.Sms -> mapOf(
      "old_phone_number" to oldPhoneNumber,
      "new_phone_number" to newPhoneNumber,
      "code" to code
    )
  }
}

/**
 * Every value is non-null. OAuth is identified by both the subject and the provider's lowercase
 * wire name.
 */
private fun UnlinkAccountType.requestBody(): Map<String, String> {
  return when (this) {
    is UnlinkAccountType.Email -> mapOf("address" to email)
    is UnlinkAccountType.Sms -> mapOf("phoneNumber" to phoneNumber)
    is UnlinkAccountType.Siwe -> mapOf("address" to address)
    is UnlinkAccountType.Siws -> mapOf("address" to address)
    is UnlinkAccountType.OAuth -> mapOf(
      "subject" to subject,
      "provider" to oAuthProvider.toRequestBody()
    )
  }
}

/**
 * Same segments as login and update: "passwordless" for email and "passwordless_sms" for phone.
 */
private fun OtpRequestType.apiPath(): String =
  when (this) {
    is OtpRequestType.Email -> "passwordless"
    is OtpRequestType.Phone -> "passwordless_sms"
  }

/**
 * Both variants carry a single value, and only the key differs by type.
 */
private fun OtpRequestType.requestBody(): Map<String, String> =
  when (this) {
    is OtpRequestType.Email -> mapOf("email" to value)
    is OtpRequestType.Phone -> mapOf("phoneNumber" to value)
  }

/**
 * Required fields are set first. The optional wallet client type and connector type are added only
 * when non-null, so absent values are left out of the body.
 */
private fun SiweLoginParams.toRequestBody(): Map<String, String> {
  val body = mutableMapOf(
    "message" to message,
    "signature" to signature,
    "chainId" to chainId
  )

  // The wallet client type is sent as its toString() form.
  walletClientType?.let { body["walletClientType"] = it.toString() }
  connectorType?.let { body["connectorType"] = it }

  return body
}

/**
 * Same as the SIWE body but without chainId. Optional fields are again added only when present.
 */
private fun SiwsLoginParams.toSiwsRequestBody(): Map<String, String> {
  val body = mutableMapOf(
    "message" to message,
    "signature" to signature
  )

  walletClientType?.let { body["walletClientType"] = it.toString() }
  connectorType?.let { body["connectorType"] = it }

  return body
}

/**
 * Exhaustive over the four providers with no else, so a new provider won't compile until it is
 * given a wire name.
 */
private fun OAuthProvider.toRequestBody(): String {
  return when (this) {
    OAuthProvider.Google -> "google"
    OAuthProvider.Twitter -> "twitter"
    OAuthProvider.Discord -> "discord"
    OAuthProvider.Telegram -> "telegram"
  }
}

/**
 * Internal because this body is also built outside this class. Here all three passkey option
 * requests use it.
 */
internal fun String.toPasskeyInitRequestBody(): Map<String, String> =
  mapOf(
    "relying_party" to this
  )

/**
 * Transfer covers the same methods as unlink except passkeys, and uses the same path segments.
 */
private fun TransferType.apiPath(): String {
  return when (this) {
    is TransferType.Email -> "passwordless"
    is TransferType.Sms -> "passwordless_sms"
    is TransferType.OAuth -> "oauth"
    is TransferType.Siwe -> "siwe"
    is TransferType.Siws -> "siws"
  }
}

/**
 * Every variant adds the nonce to fields that mirror the matching login body.
 */
private fun TransferType.requestBody(): Map<String, String?> {
  return when (this) {
    is TransferType.Email -> mapOf(
      "email" to emailAddress,
      "code" to code,
      "nonce" to nonce
    )

    is TransferType.Sms -> mapOf(
      "phoneNumber" to phoneNumber,
      "code" to code,
      "nonce" to nonce
    )

    is TransferType.OAuth -> mapOf(
      "authorization_code" to authorizationCode,
      "code_verifier" to codeVerifier,
      "state_code" to stateCode,
      "nonce" to nonce
    )

    is TransferType.Siwe -> params.toSiweTransferRequestBody(nonce)

    is TransferType.Siws -> params.toSiwsTransferRequestBody(nonce)
  }
}

/**
 * Extends the SIWE login body with the wallet address and the nonce. The optional fields are added
 * only when non-null.
 */
private fun SiweLoginParams.toSiweTransferRequestBody(nonce: String): Map<String, String> {
  val body = mutableMapOf(
    "address" to walletAddress,
    "message" to message,
    "signature" to signature,
    "chainId" to chainId,
    "nonce" to nonce
  )

  walletClientType?.let { body["walletClientType"] = it.toString() }
  connectorType?.let { body["connectorType"] = it }

  return body
}

/**
 * Extends the SIWS body with the wallet address and the nonce. Like SIWS login, it has no chainId.
 */
private fun SiwsLoginParams.toSiwsTransferRequestBody(nonce: String): Map<String, String> {
  val body = mutableMapOf(
    "address" to walletAddress,
    "message" to message,
    "signature" to signature,
    "nonce" to nonce
  )

  walletClientType?.let { body["walletClientType"] = it.toString() }
  connectorType?.let { body["connectorType"] = it }

  return body
}

/**
 * Includes "passkeys" so the when stays exhaustive, although link() sends passkeys through
 * linkPasskey and never asks for this path.
 */
private fun LinkType.apiPath(): String {
  return when (this) {
    is LinkType.Sms -> "passwordless_sms"
    is LinkType.Email -> "passwordless"
    is LinkType.Siwe -> "siwe"
    is LinkType.Siws -> "siws"
    is LinkType.Passkey -> "passkeys"
    is LinkType.OAuth -> "oauth"
  }
}

/**
 * The passkey entry is an empty map that link() never sends, because passkeys take the linkPasskey
 * route. Other values are typed nullable and are kept as null entries.
 */
private fun LinkType.requestBody(): Map<String, String?> {
  return when (this) {
    is LinkType.Sms -> mapOf(
      "phoneNumber" to phoneNumber,
      "code" to code
    )

    is LinkType.Email -> mapOf(
      "email" to emailAddress,
      "code" to code
    )

    is LinkType.Siwe -> params.toRequestBody()

    is LinkType.Siws -> params.toSiwsRequestBody()

    is LinkType.Passkey -> emptyMap()

    is LinkType.OAuth -> mapOf(
      "authorization_code" to authorizationCode,
      "code_verifier" to codeVerifier,
      "state_code" to stateCode
    )
  }
}
