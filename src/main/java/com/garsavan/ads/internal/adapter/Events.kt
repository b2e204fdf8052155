package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdInternal

/** The one result of a load. */
sealed class LoadEvent {
    data class Success(val garsavanAd: GarsavanAdInternal) : LoadEvent()
    data class NoFill(val garsavanAdError: GarsavanAdError) : LoadEvent()
}

/** What happens while a fullscreen ad shows; Hidden and Failed end the show. */
sealed class ShowEvent {
    data class Success(val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Clicked(val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Revenue(val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Reward(val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Hidden(val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Failed(val garsavanAd: GarsavanAdInternal, val error: String) : ShowEvent()
}
