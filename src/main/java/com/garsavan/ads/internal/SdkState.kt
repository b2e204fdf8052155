package com.garsavan.ads.internal

import com.garsavan.UserGroup
import com.garsavan.internal.di.DependencyContainer

/** The fetched config's user group; null (holdout) without config. */
internal fun getUserGroup(): UserGroup? = DependencyContainer.configRepository.userGroup

/** Whether the AppLovin SDK has reported itself initialized. */
internal fun isGarsavanInitialized(): Boolean = DependencyContainer.applovinInitializer.initializationState.value
