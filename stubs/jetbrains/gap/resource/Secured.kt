// Stand-in for the host product's Secured: a resource that refuses requests its check does not let through.
package jetbrains.gap.resource

interface Secured {
    fun canAccess(): Boolean

    fun assertAccess() = assertAccessible(canAccess())
}
