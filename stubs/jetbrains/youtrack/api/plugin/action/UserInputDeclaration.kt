// Stand-in for the host product's declaration of the input an action asks the user for.
package jetbrains.youtrack.api.plugin.action

data class UserInputDeclaration(val type: String, val description: String?)
