// Stand-in for the host store's jobs: a piece of work a job processor runs.
package jetbrains.exodus.core.execution

import jetbrains.youtrack.core.job.LocalJob

abstract class Job : LocalJob()
