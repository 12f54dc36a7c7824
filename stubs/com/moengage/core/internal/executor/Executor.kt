// Stand-in for the core SDK's task executor: one thread per instance.
package com.moengage.core.internal.executor

import java.util.concurrent.Executors

class Job(val tag: String, val isSynchronous: Boolean, val block: () -> Unit)

class TaskHandler {
    private val executor = Executors.newSingleThreadExecutor()

    fun submit(job: Job) = executor.submit(job.block)
}
