package jetbrains.youtrack.workflow.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.persistent.XdScript
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink1

class XdScriptUsage(entity: Entity) : XdEntity(entity) {
  companion object : XdNaturalEntityType<XdScriptUsage>("ScriptUsage", LegacyStoreContainer) {
    override val compositeIndices = listOf(listOf(XdScriptUsage::script, XdScriptUsage::project))
    val allAttachedScripts: XdQuery<XdScript> get() = XdScriptUsage.all().mapDistinct(XdScriptUsage::script)

    fun new(script: XdScript, project: XdProject, enabled: Boolean = true) = new {
      this.script = script
      this.project = project
      this.enabled = enabled
    }
  }

  var script by xdLink1(XdScript, onTargetDelete = OnDeletePolicy.CASCADE)
  var project by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)
  var enabled by xdBooleanProp()
  val parameters by xdChildren0_N(XdScriptParameter::scriptUsage)

  fun getParameter(declaredName: String): XdScriptParameter? =
    parameters.query(XdScriptParameter::declaredName eq declaredName).firstOrNull()

  fun setParameter(declaredName: String, actualName: String): XdScriptParameter {
    val oldValue = getParameter(declaredName)
    oldValue?.let { old ->
      return if (old is XdEntityScriptParameter) {
        old.also { it.actualName = actualName }
      } else {
        old.delete()
        XdEntityScriptParameter.new(this, declaredName, actualName)
      }
    }
    return XdEntityScriptParameter.new(this, declaredName, actualName)
  }
}
