// Stand-in for the host product's older names of the script wrapper API: the same resolvers and sequences as
// `jetbrains.youtrack.api.scripts`, and the service that hands collections to scripts as read-only sequences.
package jetbrains.youtrack.api.workflow.wrappers

typealias IterableWrapperFactory = jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
typealias PropertyValueResolver = jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
typealias SpecificPropertyValueResolverFactory = jetbrains.youtrack.api.scripts.wrappers.SpecificPropertyValueResolverFactory
typealias WorkflowSequence = jetbrains.youtrack.api.scripts.ScriptingSequence

/** Turns a stored value into the one scripts see */
interface ValueResolver {
    fun wrap(value: Any?): Any? = value
}

interface ImmutableWrapperUtil {
    fun wrapImmutable(valueResolver: ValueResolver, iterable: Iterable<*>): WorkflowSequence
}

/** A resolver that knows the type of the values it resolves */
abstract class TypedValueResolver(val iterableWrapperFactory: IterableWrapperFactory?, open val typeName: String, val isMultiple: Boolean) : ValueResolver {
    abstract val isPrimitive: Boolean

    /** The resolver of a property of the values; primitive values have none */
    open fun resolveProperty(name: String): PropertyValueResolver? = null
}
