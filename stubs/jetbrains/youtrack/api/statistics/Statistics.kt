// Stand-in for the host product's usage statistics: features counted in memory and logged.
package jetbrains.youtrack.api.statistics

import jetbrains.charisma.statistics.StateProvider
import jetbrains.youtrack.spring.runtime.ServiceLocator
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

    /** The figures of every state provider bean, by its feature name */
    fun state(): Map<String, Map<String, Int>> =
        ServiceLocator.context.getBeansOfType(StateProvider::class.java).values.associate { it.featureName to it.intParams }
}
