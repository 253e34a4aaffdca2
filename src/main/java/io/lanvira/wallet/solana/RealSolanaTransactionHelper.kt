package io.lanvira.wallet.solana

import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.EmbeddedWalletException
import me.tatarka.inject.annotations.Inject

/**
 * Real Solana transaction helper implementation.
 */
@Inject
class RealSolanaTransactionHelper(private val lanviraLogger: LanviraLogger) : SolanaTransactionHelper {

    override fun parseTransaction(transactionBytes: ByteArray): Result<ByteArray> {
        var offset = 0

        if (transactionBytes.size < 4) {
            return Result.failure(EmbeddedWalletException("Transaction too small to be valid"))
        }

        // Parse signature count (compact-u16 format per Solana spec)
        return try {
            val sigCountResult = readCompactU16(transactionBytes, offset)
                ?: return Result.failure(EmbeddedWalletException("Failed to read signature count"))
            val (signatureCount, newOffset) = sigCountResult
            offset = newOffset

            if (signatureCount < 0) {
                return Result.failure(EmbeddedWalletException("Invalid signature count: $signatureCount"))
            }

            // The decoded count is at most 4,194,303, so multiplying by 64 stays within Int.
            val signatureSectionSize = signatureCount * 64 // 64 bytes per signature
            if (offset + signatureSectionSize > transactionBytes.size) {
                return Result.failure(EmbeddedWalletException("Invalid transaction structure: insufficient bytes for signatures"))
            }
            offset += signatureSectionSize

            // The remaining bytes are the "message" we want to sign
            if (offset >= transactionBytes.size) {
                return Result.failure(EmbeddedWalletException("No message bytes found after signatures"))
            }

            // Everything after the signature block is taken as the message, with no checks on its
            // contents.
            val messageBytes = transactionBytes.sliceArray(offset until transactionBytes.size)

            Result.success(messageBytes)
        } catch (e: Exception) {
            // Any exception during parsing becomes a failed Result, so callers never see a throw.
            Result.failure(EmbeddedWalletException("Failed to parse transaction: ${e.message}"))
        }
    }

    override fun buildSignedTransaction(
        signature: ByteArray,
        messageBytes: ByteArray,
        originalTransaction: ByteArray?,
    ): Result<ByteArray> {
        return try {
            // Validate signature size
            if (signature.size != 64) {
                lanviraLogger.error("Invalid signature size: ${signature.size}")
                return Result.failure(EmbeddedWalletException("Invalid signature size: ${signature.size} (expected 64)"))
            }

            // Validate message bytes
            if (messageBytes.isEmpty()) {
                lanviraLogger.error("Empty message bytes")
                return Result.failure(EmbeddedWalletException("Message bytes cannot be empty"))
            }

            // If we have the original transaction, validate structure consistency
            if (originalTransaction != null) {
                // Its message must match; its signature count and other signatures are kept below.
                val parseResult = parseTransaction(originalTransaction)
                parseResult.exceptionOrNull()?.let { error ->
                    lanviraLogger.error("Failed to parse original transaction: ${error.message}")
                    // The parse failure is passed through unchanged instead of being wrapped
                    // again.
                    return Result.failure(error)
                }

                val originalMessageBytes = parseResult.getOrThrow()

                // Verify message bytes match
                if (!messageBytes.contentEquals(originalMessageBytes)) {
                    lanviraLogger.error("Message bytes mismatch with original transaction")
                    return Result.failure(EmbeddedWalletException("Message bytes do not match original transaction"))
                }
            }

            // Build the new signed transaction using compact-u16 format (Solana standard). The
            // original's signature count and slots are kept, and this signature fills its first
            // empty (all-zero) slot, or slot 0 when none is empty; with no original a single
            // signature encodes as [1].
            val (signatureCount, countSize) = originalTransaction?.let { readCompactU16(it, 0) }?.takeIf { it.first > 0 } ?: Pair(1, 1)
            val signatureCountBytes = originalTransaction?.copyOfRange(0, countSize) ?: byteArrayOf(1)
            val signatures = originalTransaction?.copyOfRange(countSize, countSize + signatureCount * 64) ?: ByteArray(64)
            val slot = (0 until signatureCount).firstOrNull { i -> (i * 64 until i * 64 + 64).all { signatures[it] == 0.toByte() } } ?: 0
            signature.copyInto(signatures, slot * 64)

            // Calculate total size: compact-u16 count + signatures + message
            val totalSize = signatureCountBytes.size + signatures.size + messageBytes.size
            // Layout is count, signatures, message; one signature and a 200-byte message give
            // 1 + 64 + 200 = 265 bytes.
            val result = ByteArray(totalSize)
            var offset = 0

            // Copy signature count
            signatureCountBytes.copyInto(result, offset)
            offset += signatureCountBytes.size

            // Copy signatures
            signatures.copyInto(result, offset)
            offset += signatures.size

            // Copy message bytes
            messageBytes.copyInto(result, offset)

            lanviraLogger.info("Built signed transaction (${result.size} bytes)")
            Result.success(result)
        } catch (e: Exception) {
            lanviraLogger.error("Failed to build transaction: ${e.message}")
            Result.failure(EmbeddedWalletException("Failed to build signed transaction: ${e.message}"))
        }
    }

    /**
     * Read a compact-u16 value from bytes at the given offset.
     * Returns a pair of (value, newOffset) or null if there are not enough bytes.
     *
     * - Each byte carries 7 bits of the value, lowest bits first.
     * - A set high bit (0x80) means another byte follows, up to 3 bytes in total.
     */
    private fun readCompactU16(bytes: ByteArray, offset: Int): Pair<Int, Int>? {
        var off = offset
        if (off >= bytes.size) return null

        // Kotlin bytes are signed, so masking with 0xFF keeps 0x80 and above from reading as
        // negative values.
        val firstByte = bytes[off++].toInt() and 0xFF

        return when {
            firstByte < 0x80 -> Pair(firstByte, off)

            else -> {
                // A following byte must exist; if it does not, null is returned rather than
                // reading past the end.
                if (off >= bytes.size) return null
                val secondByte = bytes[off++].toInt() and 0xFF
                if (secondByte < 0x80) {
                    // Example: bytes 0x80, 0x01 give 0 or (1 shl 7) = 128.
                    Pair((firstByte and 0x7F) or (secondByte shl 7), off)
                } else {
                    if (off >= bytes.size) return null
                    val thirdByte = bytes[off++].toInt() and 0xFF
                    val value = (firstByte and 0x7F) or
                            ((secondByte and 0x7F) shl 7) or
                            (thirdByte shl 14)
                    Pair(value, off)
                }
            }
        }
    }
}
