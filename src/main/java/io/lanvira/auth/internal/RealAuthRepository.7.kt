package io.lanvira.auth.internal

import io.lanvira.auth.AuthRepository
import io.lanvira.auth.TransferType
import io.lanvira.auth.session.AuthSessionResponseDeserializer
import io.lanvira.auth.session.LanviraUserResponse
import io.lanvira.auth.session.internal.toInternalLanviraUser
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.KtorWrapper
import io.lanvira.network.toApiResult
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
    private val authSessionResponseDeserializer: AuthSessionResponseDeserializer
) : AuthRepository {

    /**
     * Three steps run in order: post, deserialize, map to the internal user. The first Error is
     * returned unchanged, and the steps after it are skipped.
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

        // An Error from either earlier step is returned here without mapping.
        val userResult = when (userResponse) {
            is ApiResult.Error -> userResponse
            is ApiResult.Success -> userResponse.value
                .toInternalLanviraUser()
                .toApiResult(mappedFrom = LanviraUserResponse::class, mappedTo = InternalLanviraUser::class)
        }

        return userResult
    }
}
