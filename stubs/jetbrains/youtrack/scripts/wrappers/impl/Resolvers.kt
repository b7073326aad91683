// Stand-in for the host product's older names of its value resolvers.
package jetbrains.youtrack.scripts.wrappers.impl

typealias SimpleValueResolver = jetbrains.youtrack.scripts.wrappers.SimpleValueResolver
typealias CustomReferenceFieldValueResolver = jetbrains.youtrack.scripts.wrappers.property.impl.CustomReferenceFieldValueResolver
