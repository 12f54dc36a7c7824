// Stand-in for the core SDK's utilities.
package com.moengage.core.internal.utils

import android.Manifest
import android.app.job.JobInfo
import android.content.Context
import android.content.pm.PackageManager

object CoreUtils {
    fun addRequiredNetworkTypeToJob(context: Context, builder: JobInfo.Builder) {
        if (hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        }
    }

    fun hasPermission(context: Context, permission: String) =
        context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    fun getApplicationContext(context: Context): Context = context.applicationContext
}

fun currentMillis() = System.currentTimeMillis()
