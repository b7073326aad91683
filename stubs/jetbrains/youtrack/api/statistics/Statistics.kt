// Stand-in for the host product's usage statistics: features counted in memory and logged.
package jetbrains.youtrack.api.statistics

import mu.KotlinLogging
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

interface StatisticsProvider {
    val key: String
}

class StatisticsFeatureDescription(val category: String, val name: String) : StatisticsProvider {
    override val key: String get() = "$category.$name"
}

object statisticsService {
    private val logger = KotlinLogging.logger("statistics")
    val counts = ConcurrentHashMap<String, AtomicInteger>()

    fun logServerEvent(provider: StatisticsProvider) {
        val count = counts.computeIfAbsent(provider.key) { AtomicInteger() }.incrementAndGet()
        logger.info { "Feature ${provider.key} used ($count)" }
    }
}
