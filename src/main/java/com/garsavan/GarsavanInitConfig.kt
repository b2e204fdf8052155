/*
 * Carries the ids and key that the host passes to GarsavanSdk.init.
 */
package com.garsavan

data class GarsavanInitConfig(
    val appId: String,
    val apiKey: String,
    val internalUserId: String,
)
