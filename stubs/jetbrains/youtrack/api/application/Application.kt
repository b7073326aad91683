// Stand-in for the host product's application lifecycle API.
package jetbrains.youtrack.api.application

/** The states an application goes through, in order */
enum class ApplicationState { LOCALIZATION_SERVICE_INITIALIZED, APP_LIFECYCLE_START, RUNNING, APP_LIFECYCLE_STOP }

/** Beans told when the application starts and stops */
interface AppLifecycleListener {
    fun start() {}
    fun stop() {}
}

/** A method of an AppLifecycleListener bean called when the application reaches the state */
@Target(AnnotationTarget.FUNCTION)
annotation class OnApplicationState(val value: ApplicationState)

interface ApplicationStateListener {
    fun changed(newState: ApplicationState?)
}

interface ThreadLocalToggle {
    fun isOn(): Boolean
}

/** Marks the changes made by the block, for instance as made by the system */
class ApplyEventMarker(val name: String)

private val markers = ThreadLocal.withInitial { emptySet<ApplyEventMarker>() }

val currentApplyEventMarkers: Set<ApplyEventMarker> get() = markers.get()

fun <T> runWith(vararg marks: ApplyEventMarker?, block: () -> T): T {
    val previous = markers.get()
    markers.set(previous + marks.filterNotNull())
    try {
        return block()
    } finally {
        markers.set(previous)
    }
}

/** The rule engine is switched off for the whole application by a system property */
object ruleEngine {
    fun isDisabled(): Boolean = java.lang.Boolean.getBoolean("jetbrains.youtrack.disableWorkflow")
}
