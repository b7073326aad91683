// Stand-in for the host product's entry into a Graal context pool.
package jetbrains.youtrack.scripts.internals

import jetbrains.youtrack.scripts.persistent.AbstractGraalContextPool
import jetbrains.youtrack.scripts.persistent.GraalContextPool

fun <T> runInContext(pool: GraalContextPool, block: () -> T): T = (pool as AbstractGraalContextPool).enter(block)
