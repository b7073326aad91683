// Stand-in for the host product's older web framework name of the annotation of node-local beans.
package jetbrains.youtrack.api.webr

typealias LocalScoped = jetbrains.youtrack.core.annotations.LocalScoped
