package com.garsavan

/** The analytics API that the SDK hands to the host. */
interface GarsavanAnalytics
