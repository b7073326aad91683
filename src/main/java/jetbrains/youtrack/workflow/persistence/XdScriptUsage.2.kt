package jetbrains.youtrack.workflow.persistence

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

// Enabled usages of this script
private fun XdScript.getUsagesQuery(): XdQuery<XdScriptUsage> =
        XdScriptUsage.query((XdScriptUsage::script eq this) and (XdScriptUsage::enabled eq true))

fun XdScript.getUsages(): Iterable<XdScriptUsage> =
        getUsagesQuery().toList()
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
fun XdScriptPackage.getProjects(): Iterable<XdProject> = rules.asIterable().flatMap { it.getProjects() }.distinct()
