// Stand-in for the host product's loaders of bundled app packages.
package jetbrains.youtrack.scripts.loader

abstract class PredefinedScriptPackagesLoader {
    abstract fun hasScriptPackagesToRestore(): Boolean
    abstract fun restoreAll()
}
