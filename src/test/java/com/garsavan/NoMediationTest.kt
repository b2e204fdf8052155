/*
 * Checks that init given no mediation info completes before returning and builds no ads stack:
 * GarsavanSdk.ads stays unset, so reading it throws.
 */
package com.garsavan

import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NoMediationTest {
    @Test
    fun initWithoutMediationInfoBuildsNoAdsStack() {
        val job = GarsavanSdk.init(RuntimeEnvironment.getApplication(), GarsavanInitConfig("app-1", "api-key-1", "user-1"))
        assertTrue(job.isCompleted)
        assertThrows(UninitializedPropertyAccessException::class.java) { GarsavanSdk.ads }
    }
}
