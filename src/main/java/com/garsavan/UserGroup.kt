package com.garsavan

/** The group the backend's config puts the user in. */
enum class UserGroup { TRIAL, HOLDOUT }

/** Without config (no group) the user is holdout, and their own ad unit ids pass through. */
fun isHoldout(userGroup: UserGroup?): Boolean = userGroup != UserGroup.TRIAL
