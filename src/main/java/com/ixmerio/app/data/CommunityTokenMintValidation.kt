/*
 * Result of a mint check; isValid needs both VALID status and a non-null mintAddress.
 */
package com.ixmerio.app.data

data class CommunityTokenMintValidation(
    val status: CommunityTokenMintStatus,
    val mintAddress: String? = null,
) {
    val isValid: Boolean
        get() = status == CommunityTokenMintStatus.VALID && mintAddress != null
}
