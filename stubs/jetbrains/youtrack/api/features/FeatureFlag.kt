// Stand-in for the host product's feature flags.
package jetbrains.youtrack.api.features

interface FeatureFlag {
    fun isEnabled(): Boolean
}
