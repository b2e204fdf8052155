/*
 * Splits a dotted AppLovin SDK version into major, minor and micro numbers. A missing or
 * non-numeric part becomes 0, so "13.2" reads as 13.2.0.
 */
package com.garsavan.ads.adapter.applovin

data class ApplovinVersionParser(private val applovinVersion: String) {
    private val versionParts = applovinVersion.split(".")
    val major: Int = versionParts.getOrNull(0)?.toIntOrNull() ?: 0
    val minor: Int = versionParts.getOrNull(1)?.toIntOrNull() ?: 0
    val micro: Int = versionParts.getOrNull(2)?.toIntOrNull() ?: 0

    fun isVersionAtLeast(
        majorVersion: Int,
        minorVersion: Int = 0,
        microVersion: Int = 0,
    ): Boolean {
        // Compares the parts in order, so 13.1.9 against 13.2.0 is false and 14.0.0 is true.
        return (major > majorVersion) ||
            (major == majorVersion && minor > minorVersion) ||
            (major == majorVersion && minor == minorVersion && micro >= microVersion)
    }
}
