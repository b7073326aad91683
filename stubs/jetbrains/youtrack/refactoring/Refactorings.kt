// Stand-in for the host product's database refactorings and their runner: at the start, each registered refactoring
// (a refactoring bean, or one named by a RefactoringList bean) that the store does not record as applied runs in a
// transaction of its own; a refactoring records itself applied.
package jetbrains.youtrack.refactoring

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.persistent.XdApplicationMetaData
import mu.KLogging
import org.springframework.context.ApplicationContext

abstract class XdRefactoring {
    companion object : KLogging()

    open val name: String get() = javaClass.simpleName

    open fun apply() {}

    open fun apply(meta: XdApplicationMetaData) = apply()

    fun markApplied() = XdApplicationMetaData.get().markApplied(name)
}

open class RefactoringList {
    var refactorings: List<XdRefactoring> = emptyList()
}

/** Runs the registered refactorings not yet applied; returns the names of those that ran */
fun runRefactorings(context: ApplicationContext): List<String> {
    val registered = context.getBeansOfType(XdRefactoring::class.java).values +
        context.getBeansOfType(RefactoringList::class.java).values.flatMap { it.refactorings }
    return registered.filter { refactoring -> !transactional { XdApplicationMetaData.get().isApplied(refactoring.name) } }.mapNotNull { refactoring ->
        try {
            transactional { refactoring.apply(XdApplicationMetaData.get()) }
            XdRefactoring.logger.info { "Refactoring ${refactoring.name} ran" }
            refactoring.name
        } catch (e: Exception) {
            XdRefactoring.logger.error(e) { "Refactoring ${refactoring.name} failed" }
            null
        }
    }
}
