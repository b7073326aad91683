// Stand-in for the host product's StateProvider: a bean that reports figures of the server's state to the statistics service.
package jetbrains.charisma.statistics

interface StateProvider {
    val featureName: String
    val intParams: Map<String, Int>
}
