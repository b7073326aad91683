// Stand-in for the host product's plug-ins of project fields: what modules add to a project field's REST entity.
package jetbrains.charisma.customfields.rest

import jetbrains.gap.resource.Entity

interface ProjectCustomFieldPlugin {
    val clazz: Class<*> get() = javaClass
    val id: String
    val isAccessible: Boolean
    val hasStateMachine: Boolean
    val stateMachine: Entity?
    val dependentStateMachines: Collection<Entity>
    val valuesWithDependentStateMachines: Collection<Entity>?
}

interface ProjectCustomFieldPluginExtension {
    fun get(resource: ProjectCustomField): ProjectCustomFieldPlugin
}
