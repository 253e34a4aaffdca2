package io.lanvira.wallet.ethereum

import io.lanvira.wallet.EmbeddedWallet
import io.lanvira.wallet.EmbeddedWalletDetails

/**
 * An embedded Ethereum wallet of the user.
 */
public interface EmbeddedEthereumWallet : EmbeddedWallet {
    val provider: EmbeddedEthereumWalletProvider
}

/**
 * The wallet's EIP-1193 style provider: signing methods run with the wallet's key, every other
 * method is a JSON-RPC call to the chain's node.
 */
public interface EmbeddedEthereumWalletProvider {
    suspend fun request(request: EthereumRpcRequest): Result<EthereumRpcResponse>
}

public fun interface EmbeddedEthereumWalletFactory {
    fun create(embeddedWalletDetails: EmbeddedWalletDetails): EmbeddedEthereumWallet
}

/**
 * An Ethereum JSON-RPC call: the method and its parameters.
 */
public data class EthereumRpcRequest(val method: String, val params: List<String>)

/**
 * The answer to an Ethereum call: the method and its result.
 */
public data class EthereumRpcResponse(val method: String, val data: String)

/**
 * The chain Ethereum read calls go to: one the SDK knows, or a node the app names.
 */
public sealed class EthereumChain {
    public sealed class SupportedEthereumChain(val chainId: Int) : EthereumChain()

    public data object Mainnet : SupportedEthereumChain(1)

    public data object Sepolia : SupportedEthereumChain(11155111)

    public data class Custom(val rpcUrl: String) : EthereumChain()
}

public class ChainInfo(val name: String, val rpcUrls: RpcUrls)

/**
 * A chain's public RPC endpoints; none is built in, so a known chain is reached through the
 * endpoint set in the system property lanvira.eth.rpc.<chainId>.
 */
public class RpcUrls(private val chainId: Int) {
    fun getPreferredEndpointWithApiKeys(appId: String): String? = System.getProperty("lanvira.eth.rpc.$chainId")
}

public fun chainInfo(chain: EthereumChain.SupportedEthereumChain): ChainInfo =
    when (chain) {
        EthereumChain.Mainnet -> ChainInfo("Ethereum", RpcUrls(chain.chainId))
        EthereumChain.Sepolia -> ChainInfo("Sepolia", RpcUrls(chain.chainId))
    }
