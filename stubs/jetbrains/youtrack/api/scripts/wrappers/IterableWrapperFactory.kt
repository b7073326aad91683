// Stand-in for the host product's factory of script wrappers: a scripting context wraps the values it hands to scripts.
package jetbrains.youtrack.api.scripts.wrappers

interface IterableWrapperFactory
