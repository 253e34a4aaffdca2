/*
 * Keeps confirmed token-launch receipts as one JSON array in private SharedPreferences and returns
 * them per user, newest first. The list is decoded once at construction and held in memory. save
 * writes the merged list with a synchronous commit and replaces the in-memory copy only after the
 * commit succeeds. A decode failure or a failed commit marks the store unhealthy, and from then on
 * save refuses every write, so unreadable data is never overwritten. One lock guards both the list
 * and the flag.
 */
package com.ixmerio.app.tokenlaunch

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

internal class TokenLaunchReceiptStore(context:Context):TokenLaunchReceiptSink{
    private val preferences=context.applicationContext.getSharedPreferences("eleven-token-launch-receipts-mainnet-v1",Context.MODE_PRIVATE)
    private val lock=Any()
    /**
     * Set to false by a failed decode or commit, and nothing in this class sets it back to true.
     */
    private var healthy=true
    // Unreadable stored data marks the store unhealthy instead of being overwritten.
    private var receipts=runCatching{decode(preferences.getString(RECEIPTS_KEY,null))}.getOrElse{healthy=false;emptyList()}

    val storageHealthy:Boolean get()=synchronized(lock){healthy}
    /**
     * require throws IllegalArgumentException before the lock is taken when safeIdentity rejects
     * userId.
     */
    fun receiptsForVerifiedUser(userId:String):List<ConfirmedTokenLaunchReceipt>{require(safeIdentity(userId,256));return synchronized(lock){receipts.filter{it.userId==userId}.sortedByDescending{it.confirmedAt}}}
    override fun save(receipt:ConfirmedTokenLaunchReceipt):Boolean=synchronized(lock){
        if(!healthy)return false
        // A receipt with an existing operationId replaces the old one. After sorting newest first,
        // take keeps the 64 most recent, so a 65th receipt drops the oldest.
        val next=(receipts.filterNot{it.operationId==receipt.operationId}+receipt).sortedByDescending{it.confirmedAt}.take(MAX_RECEIPTS)
        // If encode throws because the output is too long, the exception propagates and neither
        // the stored data nor the in-memory list changes.
        val encoded=encode(next);if(!preferences.edit().putString(RECEIPTS_KEY,encoded).commit()){healthy=false;return false};receipts=next;true
    }

    private fun decode(raw:String?):List<ConfirmedTokenLaunchReceipt>{
        // The length check runs before parsing and the count check after. Anything thrown here is
        // caught by the constructor's runCatching.
        if(raw==null)return emptyList();if(raw.length>MAX_STORAGE_CHARS)throw IllegalArgumentException();val array=JSONArray(raw);if(array.length()>MAX_RECEIPTS)throw IllegalArgumentException()
        return List(array.length()){index->
            val item=array.get(index) as? JSONObject?:throw IllegalArgumentException()
            // The key set must match exactly, so a single missing or extra key rejects the whole
            // array.
            if(item.keys().asSequence().toSet()!=RECEIPT_KEYS)throw IllegalArgumentException()
            ConfirmedTokenLaunchReceipt(
                item.field("userId",256),item.field("operationId",36),item.field("walletAddress",44),item.field("mintAddress",44),item.field("configAddress",44),
                item.field("poolAddress",44),item.field("transactionId",90),item.field("explorerUrl",300),Instant.parse(item.field("confirmedAt",40)),item.get("finalized") as? Boolean?:throw IllegalArgumentException()
            )
        }.also{if(it.map{receipt->receipt.operationId}.distinct().size!=it.size)throw IllegalArgumentException()}
    }
    // Non-empty string of at most max characters without control characters.
    private fun JSONObject.field(name:String,max:Int):String=(get(name) as? String?:throw IllegalArgumentException()).also{require(it.isNotEmpty()&&it.length<=max&&!it.any(Char::isISOControl))}
    private fun encode(values:List<ConfirmedTokenLaunchReceipt>):String{
        val array=JSONArray();values.forEach{receipt->array.put(JSONObject().put("userId",receipt.userId).put("operationId",receipt.operationId).put("walletAddress",receipt.walletAddress).put("mintAddress",receipt.mintAddress).put("configAddress",receipt.configAddress).put("poolAddress",receipt.poolAddress).put("transactionId",receipt.transactionId).put("explorerUrl",receipt.explorerUrl).put("confirmedAt",receipt.confirmedAt.toString()).put("finalized",receipt.finalized))}
        // This is the same character limit that decode enforces, so anything written can be read
        // back.
        return array.toString().also{if(it.length>MAX_STORAGE_CHARS)throw IllegalArgumentException()}
    }
    private companion object{
        const val RECEIPTS_KEY="receipts";const val MAX_RECEIPTS=64;const val MAX_STORAGE_CHARS=96*1024
        val RECEIPT_KEYS=setOf("userId","operationId","walletAddress","mintAddress","configAddress","poolAddress","transactionId","explorerUrl","confirmedAt","finalized")
    }
}
