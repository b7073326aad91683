/*
 * Hands out the status link delegate held by Workflow instead of building a new one.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.gap.resource.metadata.LinkDelegate

internal object WorkflowRestoreStatusClosure2 : () -> LinkDelegate<Workflow, Status?> {
    override operator fun invoke(): LinkDelegate<Workflow, Status?> = Workflow.statusDelegate
}
