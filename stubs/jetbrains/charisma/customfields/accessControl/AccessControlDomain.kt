// Stand-in for the host product's custom-field access-control domains: the scripting module's domains under this name.
package jetbrains.charisma.customfields.accessControl

typealias AccessControlDomain = jetbrains.youtrack.scripts.access.AccessControlDomain
