/*
 * Supplies a message naming the entity type, built only when invoke is called.
 */
package jetbrains.youtrack.workflow.wrappers

internal class ValueResolveUtilImplGetPropertyValueResolverClosure(private val entityType: String) : () -> String {
    override fun invoke() = "Attempt to call getPropertyValueResolver() for entityType [$entityType]"
}
