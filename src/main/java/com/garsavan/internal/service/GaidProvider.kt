package com.garsavan.internal.service

import android.content.Context
import com.garsavan.internal.util.GarsavanLogger
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/** The Google advertising id, or null where there is none or the user limits ad tracking. */
interface GaidProvider {
    suspend fun getGaid(): String?
}

class DefaultGaidProvider(private val context: Context) : GaidProvider {
    override suspend fun getGaid(): String? = withContext(Dispatchers.IO) {
        try {
            AdvertisingIdClient.getAdvertisingIdInfo(context).takeUnless { it.isLimitAdTrackingEnabled }?.id
        } catch (e: Exception) {
            GarsavanLogger.warn("GaidProvider", "No advertising id: $e")
            null
        }
    }
}

/** Asks the provider once, on first use, and keeps its answer. */
class CachedGaidProvider(provider: GaidProvider, scope: CoroutineScope) : GaidProvider {
    private val gaid = scope.async(start = CoroutineStart.LAZY) { provider.getGaid() }

    override suspend fun getGaid(): String? = gaid.await()
}
