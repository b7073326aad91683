/*
 * Spring service registered as "scriptUsageMethods" that implements ObsoleteScriptUsageMethods
 * over raw Entity values. It converts each value to its Xd type with toXd and delegates to the
 * XdScriptUsage and XdScript extensions.
 */
package jetbrains.youtrack.workflow.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.workflow.ObsoleteScriptUsageMethods

import kotlinx.dnq.toXd

import org.springframework.stereotype.Service

@Service("scriptUsageMethods")
class ScriptUsageMethods : ObsoleteScriptUsageMethods {
    override fun create(project: Entity, script: Entity) {
        // Unlike attach, this always creates a new usage without looking for an existing one.
        XdScriptUsage.new(script.toXd(), project.toXd())
    }

    override fun getAttachedProjects(script: Entity): Iterable<Entity> {
        // Only projects from active usages are returned, mapped back to raw entities.
        return script.toXd<XdScript>().getActiveUsages().map { it.project.entity }
    }

    override fun attach(project: Entity, script: Entity) {
        script.toXd<XdScript>().attach(project.toXd())
    }
}
