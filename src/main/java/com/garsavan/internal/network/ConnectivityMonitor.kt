/*
 * Reports whether the active network is connected; having no active network counts as offline,
 * which EventsApiClient treats as a failed post.
 */
package com.garsavan.internal.network

import android.content.Context
import android.net.ConnectivityManager

class ConnectivityMonitor(context: Context) {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Suppress("DEPRECATION")
    fun isConnected(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true
}
