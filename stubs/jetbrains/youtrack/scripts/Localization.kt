// Stand-in for the host product's scripting messages (their ids; the module's bundle lacks them, so the id is the text).
package jetbrains.youtrack.scripts

object Localization {
    const val cantSetValue = "Can't set the value of {0}"
}
