/*
 * Runs the app's embedded-wallet flows end to end on Robolectric through the SDK instance the app
 * holds, against local HTTP services started before each test. Each wallet test signs a user in by
 * email code, creates a Solana or Ethereum wallet, and then checks the wallet's results against
 * independent checks: Ed25519 verification with Bouncy Castle, address recovery, and byte
 * comparison of the transaction wire format. The sdk helper runs each suspend body off the main
 * thread while pumping the main looper, so SDK work posted there can finish. The two-signer test
 * alone calls RealSolanaTransactionHelper directly, with no network.
 */
package io.lanvira

import com.ixmerio.app.IxmeRioApplication
import eleven.stubs.LanviraSignatures
import eleven.stubs.Stubs
import io.lanvira.auth.LanviraUser
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.logging.RealLanviraLogger
import io.lanvira.wallet.EmbeddedWalletException
import io.lanvira.wallet.LanviraStack
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.solana.RealSolanaTransactionHelper
import io.lanvira.wallet.solana.SolanaCluster
import io.lanvira.wallet.transactions.GetTransactionsParams
import io.lanvira.wallet.transactions.TransactionChain
import java.net.HttpURLConnection
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/**
 * The embedded wallets through the SDK as the app holds it (IxmeRioApplication.lanvira): the app
 * config picks the Wallet API stack, whose stand-in keeps each wallet's key and signs for real.
 */
@RunWith(RobolectricTestRunner::class)
class LanviraWalletTest {
    /**
     * A getter, not a stored value, so each read asks the current Robolectric application for its
     * SDK instance.
     */
    private val lanvira get() = (RuntimeEnvironment.getApplication() as IxmeRioApplication).lanvira

    @Before
    fun startStandIns() = Stubs.startAll()

    /**
     * Runs the block on Dispatchers.IO and keeps this test thread busy idling the main looper
     * until the block completes. Robolectric runs main-looper tasks only when this thread idles
     * it, so waiting any other way could hang on work the SDK posts there.
     */
    private fun <T> sdk(block: suspend () -> T): T {
        // Reads the app's SDK once on the test thread before the background block starts using it.
        lanvira
        val call = CoroutineScope(Dispatchers.IO).async { block() }
        while (!call.isCompleted) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
        // The call has already completed here, so await returns at once, either with the block's
        // value or by rethrowing its exception into the test.
        return runBlocking { call.await() }
    }

    private suspend fun signIn(email: String): LanviraUser {
        lanvira.email.sendCode(email).getOrThrow()
        // The code server defaults to local port 8789 unless the lanvira.url system property names
        // another base URL.
        val url = (System.getProperty("lanvira.url") ?: "http://127.0.0.1:8789") + "/test/lanvira/last-code/$email"
        // Reads the JSON body as text and keeps the six characters after "code":"; for a body
        // {"code":"482913"} that gives "482913".
        val code = (URI(url).toURL().openConnection() as HttpURLConnection).inputStream.readBytes().decodeToString().substringAfter("\"code\":\"").take(6)
        return lanvira.email.loginWithCode(code).getOrThrow()
    }

    /**
     * Checks an Ed25519 signature against the wallet address, which base58-decodes to the 32-byte
     * public key read from offset 0.
     */
    private fun ed25519Signed(address: String, message: ByteArray, signature: ByteArray) =
        Ed25519Signer().run {
            init(false, Ed25519PublicKeyParameters(LanviraSignatures.base58(address), 0))
            update(message, 0, message.size)
            verifySignature(signature)
        }

    /** A legacy System transfer of [lamports] from [from] to the System program's own key, unsigned. */
    private fun transfer(from: String, lamports: Long): ByteArray {
        // Builds the 12 little-endian bytes of the instruction data: a u32 instruction index of 2,
        // then the u64 amount.
        val data = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(2).putLong(lamports).array()
        // Legacy message layout: a header of 1 required signature, 0 read-only signed and 1
        // read-only unsigned account, and 3 account keys (sender, 32 bytes of 7, then the third
        // key), then 32 bytes of 1 as the blockhash. After that comes one instruction whose
        // program is key index 2, with 2 accounts (indices 0 and 1) and 12 data bytes.
        val message = byteArrayOf(1, 0, 1, 3) + LanviraSignatures.base58(from) + ByteArray(32) { 7 } + ByteArray(32) + ByteArray(32) { 1 } +
            byteArrayOf(1, 2, 2, 0, 1, 12) + data
        // Wire form: a signature count of 1 and one zeroed 64-byte slot, so the message starts at
        // byte 65.
        return byteArrayOf(1) + ByteArray(64) + message
    }

    @Test
    fun createsTheAppsSolanaWalletOnTheWalletApi() = sdk {
        val user = signIn("wallet-sol@example.com")
        val wallet = user.createSolanaWallet(allowAdditional = false).getOrThrow()
        assertEquals(listOf(wallet.address), user.embeddedSolanaWallets.map { it.address })
        assertEquals(LanviraStack.TEE, wallet.getLanviraStack())
        // A Solana address must decode to 32 bytes, the length of an Ed25519 public key.
        assertEquals(32, LanviraSignatures.base58(wallet.address).size)
    }

    @Test
    fun createsAnEthereumWallet() = sdk {
        val user = signIn("wallet-eth@example.com")
        val wallet = user.createEthereumWallet(allowAdditional = false).getOrThrow()
        assertEquals(listOf(wallet.address), user.embeddedEthereumWallets.map { it.address })
        assertTrue(wallet.address.matches(Regex("0x[0-9a-f]{40}")))
    }

    @Test
    fun aSecondWalletWithoutAllowAdditionalIsRefused() = sdk {
        val user = signIn("wallet-twice@example.com")
        user.createSolanaWallet(allowAdditional = false).getOrThrow()
        val failure = user.createSolanaWallet(allowAdditional = false).exceptionOrNull()
        // The second call must fail with the SDK's wallet exception, and the first wallet must
        // stay the only one.
        assertTrue(failure is EmbeddedWalletException && failure.message!!.startsWith("User already has an embedded wallet"))
        assertEquals(1, user.embeddedSolanaWallets.size)
    }

    @Test
    fun signsASolanaMessageAndTransactionWithTheWalletsKey() = sdk {
        val wallet = signIn("wallet-sign@example.com").createSolanaWallet(false).getOrThrow()
        val message = "Eleven says hello".toByteArray()
        val signature = Base64.getDecoder().decode(wallet.provider.signMessage(message).getOrThrow().signature)
        assertTrue(ed25519Signed(wallet.address, message, signature))
        val unsigned = transfer(wallet.address, 1_000)
        val signed = Base64.getDecoder().decode(wallet.provider.signTransaction(unsigned).getOrThrow().signedTransaction)
        // In the signed bytes, offsets 1 to 64 hold the signature and offset 65 onward holds the
        // message it must verify over.
        assertTrue(ed25519Signed(wallet.address, signed.copyOfRange(65, signed.size), signed.copyOfRange(1, 65)))
        // Signing may change only the signature slot; the message bytes must match the unsigned
        // input exactly.
        assertTrue(signed.copyOfRange(65, signed.size).contentEquals(unsigned.copyOfRange(65, unsigned.size)))
    }

    @Test
    fun aTwoSignerTransactionKeepsTheOtherSignatureAndTakesTheWalletsInItsEmptySlot() {
        val helper = RealSolanaTransactionHelper(RealLanviraLogger(LanviraLogLevel.NONE, "test"))
        // The header byte 2 asks for two signatures; the 96 bytes of 5 only fill out the message
        // body.
        val message = byteArrayOf(2, 0, 1, 3) + ByteArray(96) { 5 }
        val cosigned = ByteArray(64) { 7 }
        val signature = ByteArray(64) { 9 }
        // The existing transaction has the co-signer's 64 bytes in slot one and zeros in slot two,
        // the one the helper has to fill.
        val signed = helper.buildSignedTransaction(signature, message, byteArrayOf(2) + cosigned + ByteArray(64) + message).getOrThrow()
        // The expected result keeps the co-signature first and puts the new signature second, with
        // the message unchanged.
        assertArrayEquals(byteArrayOf(2) + cosigned + signature + message, signed)
    }

    @Test
    fun signsAndSendsASolanaTransferThatShowsInItsHistory() = sdk {
        val wallet = signIn("wallet-send@example.com").createSolanaWallet(false).getOrThrow()
        val sent = wallet.provider.signAndSendTransaction(transfer(wallet.address, 250_000), SolanaCluster.Devnet).getOrThrow()
        assertEquals(SolanaCluster.caip2(SolanaCluster.Devnet), sent.chain)
        val history = wallet.getTransactions(GetTransactionsParams(TransactionChain.Solana)).getOrThrow().transactions
        // The history must hold exactly this one transfer, under the signature returned by the
        // send.
        assertEquals(listOf(sent.signature), history.map { it.transactionHash })
        assertEquals("250000", history.single().details!!.rawValue)
        // The recipient must be account index 1 of the message built by transfer, the 32 bytes of
        // 7.
        assertTrue(LanviraSignatures.base58(history.single().details!!.recipient).contentEquals(ByteArray(32) { 7 }))
    }

    @Test
    fun ethereumPersonalSignSendTransactionAndNodeCalls() = sdk {
        val wallet = signIn("wallet-rpc@example.com").createEthereumWallet(false).getOrThrow()
        // personal_sign takes its parameters as the message, then the signing address.
        val signature = wallet.provider.request(EthereumRpcRequest("personal_sign", listOf("Eleven", wallet.address))).getOrThrow().data
        // The address recovered from the signature must be the wallet's own.
        assertEquals(wallet.address, LanviraSignatures.ethereumSigner("Eleven", signature))
        val tx = """{"to":"0x000000000000000000000000000000000000dEaD","value":"0x2386f26fc10000","chainId":"0x1","gasLimit":"0x5208","maxFeePerGas":"0x3b9aca00"}"""
        val hash = wallet.provider.request(EthereumRpcRequest("eth_sendTransaction", listOf(tx))).getOrThrow().data
        assertTrue(hash.matches(Regex("0x[0-9a-f]{64}")))
        // After exactly one sent transaction, the wallet's count at latest must read 0x1.
        assertEquals("0x1", wallet.provider.request(EthereumRpcRequest("eth_getTransactionCount", listOf(wallet.address, "latest"))).getOrThrow().data)
        assertEquals("0xdbd2fc137a30000", wallet.provider.request(EthereumRpcRequest("eth_getBalance", listOf(wallet.address, "latest"))).getOrThrow().data)
    }
}
