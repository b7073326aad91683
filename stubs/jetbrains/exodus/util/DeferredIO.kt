// Stand-in for the host store's I/O helpers: deferred jobs and file deletion.
package jetbrains.exodus.util

import jetbrains.exodus.core.execution.Job
import jetbrains.youtrack.core.configuration.IntParameter
import jetbrains.youtrack.core.job.AbstractJobThreadPool
import jetbrains.youtrack.core.job.AbstractLocalJobProcessor
import java.io.File

/** Runs jobs a while later */
class DeferredJobProcessor : AbstractLocalJobProcessor<Job>(object : AbstractJobThreadPool("deferred-io", IntParameter.fromConfig("deferredIO.threads", 1)) {}) {
    fun queueIn(job: Job, delayMillis: Long) = submitDelayed(job, delayMillis)
}

object DeferredIO {
    private val processor = DeferredJobProcessor()

    @JvmStatic
    fun getJobProcessor() = processor
}

object IOUtil {
    @JvmStatic
    fun deleteFile(file: File) = file.delete()
}
