// Stand-in for the host product's small helpers of the main module.
package jetbrains.charisma.main

fun Iterable<*>.isEmpty(): Boolean = !iterator().hasNext()

fun Iterable<*>.isNotEmpty(): Boolean = iterator().hasNext()

@JvmName("sizeOf")
fun Iterable<*>.getSize(): Int = count()

val Iterable<*>.size: Int get() = count()

/** The annotation of node-local beans under the main module's name */
typealias LocalScoped = jetbrains.youtrack.core.annotations.LocalScoped
