/*
 * Implements GarsavanPrivacySettings with no members of its own.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanPrivacySettings

internal class PrivacySettings : GarsavanPrivacySettings
