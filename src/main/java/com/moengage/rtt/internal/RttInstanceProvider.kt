/*
 * Lazily creates one RttController and one RttRepository per instance id and hands back the same
 * objects on later calls. Both getters use the same pattern: an unlocked lookup, then a second
 * lookup and creation while locked on the class object, so concurrent first calls build one
 * object. Each repository is assembled from a remote part (an ApiManager with the core's
 * interceptor handlers), a local part backed by the core data accessor, and its own new RttCache.
 */
package com.moengage.rtt.internal

import android.content.Context
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.rtt.internal.repository.RttCache
import com.moengage.rtt.internal.repository.RttRepository
import com.moengage.rtt.internal.repository.local.LocalRepositoryImpl
import com.moengage.rtt.internal.repository.remote.ApiManager
import com.moengage.rtt.internal.repository.remote.RemoteRepositoryImpl

/**
 * Provider class for managing instances based on [SdkInstance]
 */
internal object RttInstanceProvider {

    // key: InstanceId
    // Controllers for each instance. Each instance has its own controller.
    private val controllerCache = mutableMapOf<String, RttController>()

    // Repositories for each instance. It's 1:1 mapping between instance and repository.
    // Maintains one instance of a repository throughout SDK lifecycle.
    private val repositoryCache = mutableMapOf<String, RttRepository>()

    fun getControllerForInstance(sdkInstance: SdkInstance): RttController {
        // Fast path: a cache hit returns without taking the lock.
        var controller = controllerCache[sdkInstance.instanceMeta.instanceId]
        if (controller == null) {
            synchronized(RttInstanceProvider::class.java) {
                // Re-checked under the lock so that two threads missing together create only one
                // controller.
                controller = controllerCache[sdkInstance.instanceMeta.instanceId]
                if (controller == null) {
                    controller = RttController(sdkInstance)
                }
                // Runs even when the entry already existed, writing the same value back.
                controllerCache[sdkInstance.instanceMeta.instanceId] = controller!!
            }
        }
        // Not null here: the value came either from a cache hit or from the locked block.
        return controller!!
    }

    fun getRepositoryForInstance(context: Context, sdkInstance: SdkInstance): RttRepository {
        // Computed on every call, although it is used only when a new repository is built.
        val appContext = CoreUtils.getApplicationContext(context)
        var repository = repositoryCache[sdkInstance.instanceMeta.instanceId]
        if (repository == null) {
            synchronized(RttInstanceProvider::class.java) {
                repository = repositoryCache[sdkInstance.instanceMeta.instanceId]
                if (repository == null) {
                    // Every repository gets a fresh RttCache, so cached campaign data is never
                    // shared between instances.
                    repository = RttRepository(
                        RemoteRepositoryImpl(
                            sdkInstance,
                            ApiManager(
                                sdkInstance,
                                CoreInternalHelper
                                    .getInterceptorRequestHandlers(appContext, sdkInstance)
                            )
                        ),
                        LocalRepositoryImpl(
                            appContext,
                            CoreInternalHelper.getDataAccessor(appContext, sdkInstance),
                            sdkInstance
                        ),
                        RttCache(),
                        sdkInstance
                    )
                }
                repositoryCache[sdkInstance.instanceMeta.instanceId] = repository!!
            }
        }
        return repository!!
    }
}
