/*
 * Builds, on each call, a simple string property delegate that exposes a workflow's script package
 * as base64 text and replaces that package from base64 text on write.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.simple
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import kotlin.reflect.KProperty

internal class WorkflowBase64ContentClosure2(private val workflow: Workflow) : () -> PropertyDelegate<Workflow, String> {
    override fun invoke(): PropertyDelegate<Workflow, String> {
        return object : PropertyDelegate<Workflow, String>(simple()) {
            /**
             * Encodes the workflow captured by the constructor, not thisRef, so the result does
             * not depend on the receiver passed in.
             */
            override fun getValue(thisRef: Workflow, property: KProperty<*>): String = workflow.xdEntity.toBase64String()
            override fun setValue(thisRef: Workflow, property: KProperty<*>, value: String) {
                // The package to update is chosen by the receiver's name rather than by its
                // entity.
                XdScriptPackage.updateFromBase64(thisRef.name, value)
            }
        }
    }
}
