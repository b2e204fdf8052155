package com.garsavan.ads.mediation

/** AppLovin functions that the ads API offers the host as `Max`. */
interface GarsavanApplovinFunctions
