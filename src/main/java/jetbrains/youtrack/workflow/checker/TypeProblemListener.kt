/*
 * Callbacks through which a type checker reports each mismatch it finds between a requirement and
 * what the project actually has.
 */
package jetbrains.youtrack.workflow.checker

import jetbrains.youtrack.api.workflow.wrappers.TypedValueResolver
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.workflow.requirement.FieldRequirement
import jetbrains.youtrack.workflow.requirement.TypeRequirement

interface TypeProblemListener {

  /**
   * Receives both the owning type requirement and the missing field, so the receiver can tell
   * which field of which type is absent.
   */
  fun noSuchField(typeRequirement: TypeRequirement, fieldRequirement: FieldRequirement)

  fun noSuchValue(typeRequirement: TypeRequirement, typeResolver : EntityValueResolver, value: String)

  fun badTypeName(fieldRequirement: FieldRequirement, resolver: TypedValueResolver)

  fun badCardinality(fieldRequirement: FieldRequirement, resolver: TypedValueResolver)
}
