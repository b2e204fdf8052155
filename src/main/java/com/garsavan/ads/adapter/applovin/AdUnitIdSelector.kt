/*
 * Maps an AdUnit to its adUnitId for callers that expect an (AdUnit) -> CharSequence function.
 */
package com.garsavan.ads.adapter.applovin

import com.garsavan.ads.backend.model.AdUnit

internal object AdUnitIdSelector : (AdUnit) -> CharSequence {
    override fun invoke(adUnit: AdUnit): CharSequence = adUnit.adUnitId
}
