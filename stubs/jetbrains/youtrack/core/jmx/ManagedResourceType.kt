// Stand-in for the host product's ManagedResourceType: the type under which a JMX bean is registered.
package jetbrains.youtrack.core.jmx

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ManagedResourceType(val value: String)
