/*
 * Folds per-instance settings into one value each. The module and background sync count as on if
 * any instance enables them, and the sync interval is the shortest one.
 */
package com.moengage.rtt.internal

import android.content.Context
import com.moengage.core.internal.model.SdkInstance

internal fun isFeatureEnabledForAnyInstance(context: Context, allInstances: Map<String, SdkInstance>) =
    allInstances.values.any { it.isRttEnabled }

internal fun isBackgroundDataSyncEnabled(allInstances: Map<String, SdkInstance>) =
    allInstances.values.any { it.isBackgroundSyncEnabled }

/**
 * Example: intervals 900000 and 60000 give 60000. An empty map makes minOf throw
 * NoSuchElementException, so at least one instance must be registered.
 */
internal fun getBackgroundSyncInterval(allInstances: Map<String, SdkInstance>): Long =
    allInstances.values.minOf { it.backgroundSyncInterval }
