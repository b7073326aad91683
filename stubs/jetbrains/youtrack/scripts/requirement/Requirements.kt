// Stand-in for the host product's requirement classes: the module's own requirement model under the scripting module's names.
package jetbrains.youtrack.scripts.requirement

typealias TypeRequirement = jetbrains.youtrack.workflow.requirement.TypeRequirement
typealias FieldRequirement = jetbrains.youtrack.workflow.requirement.FieldRequirement
