// Stand-in for the core SDK's listener types.
package com.moengage.core.internal.listeners

import android.content.Context
import com.moengage.core.internal.model.JobMeta

interface AppBackgroundListenerInternal { fun onAppBackground(context: Context) }

interface OnJobCompleteListener { fun jobComplete(jobMeta: JobMeta) }
