// Stand-in for the host product's marker of REST resources of its own UI, left out of the public API docs.
package jetbrains.youtrack.gaprest

@Target(AnnotationTarget.CLASS)
annotation class RestInternal
