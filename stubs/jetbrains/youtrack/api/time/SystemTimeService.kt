// Stand-in for the host product's clock.
package jetbrains.youtrack.api.time

object systemTimeService {
    val now: Long get() = System.currentTimeMillis()
}
