/*
 * Takes the provider's entity type key from a persistent entity type.
 */
package jetbrains.youtrack.workflow.checker

import kotlinx.dnq.XdEntityType

abstract class NoSuchEntityProblemProvider(type: XdEntityType<*>) : NoSuchValueProblemProvider {

    override val entityType: String = type.entityType

}
