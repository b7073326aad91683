// Stand-in for the host product's number helpers.
package jetbrains.youtrack.core.util.number

fun Int.orMin(min: Int): Int = maxOf(this, min)
