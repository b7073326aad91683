package jetbrains.youtrack.workflow.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink1

class XdScriptUsage(entity: Entity) : XdEntity(entity) {
  companion object : XdNaturalEntityType<XdScriptUsage>("ScriptUsage", LegacyStoreContainer) {
    /**
     * The composite index on script and project allows at most one usage per pair.
     */
    override val compositeIndices = listOf(listOf(XdScriptUsage::script, XdScriptUsage::project))
    /**
     * Counts disabled usages too, and lists each script once.
     */
    val allAttachedScripts: XdQuery<XdScript> get() = XdScriptUsage.all().mapDistinct(XdScriptUsage::script)

    fun new(script: XdScript, project: XdProject, enabled: Boolean = true) = new {
      this.script = script
      this.project = project
      this.enabled = enabled
    }
  }

  /**
   * Deleting the script or the project also deletes this usage.
   */
  var script by xdLink1(XdScript, onTargetDelete = OnDeletePolicy.CASCADE)
  var project by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)
  var enabled by xdBooleanProp()
  val parameters by xdChildren0_N(XdScriptParameter::scriptUsage)

  fun getParameter(declaredName: String): XdScriptParameter? =
    parameters.query(XdScriptParameter::declaredName eq declaredName).firstOrNull()

  /**
   * Keeps one parameter per declared name. An existing XdEntityScriptParameter is updated in
   * place. A parameter of any other kind is deleted and replaced, so callers always get an entity
   * parameter back.
   */
  fun setParameter(declaredName: String, actualName: String): XdScriptParameter {
    val oldValue = getParameter(declaredName)
    // The return inside let leaves setParameter, so the new() below runs only when no parameter
    // exists.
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

// Enabled usages of this script
private fun XdScript.getUsagesQuery(): XdQuery<XdScriptUsage> =
        XdScriptUsage.query((XdScriptUsage::script eq this) and (XdScriptUsage::enabled eq true))

fun XdScript.getUsages(): Iterable<XdScriptUsage> =
        getUsagesQuery().toList()
/**
 * Archived projects are filtered in memory after the query, not in it.
 */
fun XdScript.getActiveUsages(): Iterable<XdScriptUsage> =
        getUsagesQuery().toList().filter { !it.project.archived }

fun XdProject.getScriptUsages(): Iterable<XdScriptUsage> =
        XdScriptUsage.query((XdScriptUsage::project eq this) and (XdScriptUsage::enabled eq true)).toList()
fun XdScript.getProjects(): Iterable<XdProject> =
        getUsages().map(XdScriptUsage::project)
fun XdScript.getAttachedActiveProjects(): Iterable<XdProject> =
        getUsagesQuery().mapDistinct(XdScriptUsage::project).toList().filter { !it.archived }
fun XdProject.getScripts(): Iterable<XdScript> =
        getScriptUsages().map(XdScriptUsage::script)
fun XdProject.getScriptPackages(): XdQuery<XdScriptPackage> =
        XdScriptUsage.query((XdScriptUsage::project eq this) and (XdScriptUsage::enabled eq true))
                .mapDistinct(XdScriptUsage::script).mapDistinct(XdScript::workflow)
/**
 * A project using several rules of the package appears once.
 */
fun XdScriptPackage.getProjects(): Iterable<XdProject> = rules.asIterable().flatMap { it.getProjects() }.distinct()
