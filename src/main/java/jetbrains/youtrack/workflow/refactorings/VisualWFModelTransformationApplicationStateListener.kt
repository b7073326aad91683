/*
 * At application lifecycle start, each plugin whose language is VISUAL is written to a temporary
 * zip and fed back through ZipPackageLoader under its own name and updated timestamp. Its
 * auto-update flag is forced on during that load and restored afterwards, and the temporary file
 * is always deleted.
 */
package jetbrains.youtrack.workflow.refactorings

import java.io.File

import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.OnApplicationState
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.app.XdPackageLanguage
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.scripts.loader.ZipPackageLoader
import jetbrains.youtrack.scripts.persistent.zipToFile

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList

import org.apache.commons.compress.archivers.zip.ZipFile
import org.springframework.stereotype.Component

@Component
@LocalScoped
class VisualWFModelTransformationApplicationStateListener : AppLifecycleListener {
    // reloads every visual workflow package from its own zipped content
    @OnApplicationState(ApplicationState.APP_LIFECYCLE_START)
    fun changed() {
        val packages = XdPlugin.filter { it.language eq XdPackageLanguage.VISUAL }.toList()
        packages.forEach { plugin ->
            val file = File.createTempFile("visualWF", ".zip")
            try {
                plugin.zipToFile(file)
                val allowAutoUpdate = plugin.allowAutoUpdate
                // The saved flag is restored by the inner finally, so it reverts to its earlier
                // value even if opening or loading the zip throws.
                plugin.allowAutoUpdate = true
                try {
                    ZipFile(file).use { zip ->
                        ZipPackageLoader(plugin.name + ".zip", zip, plugin.updated) { }.load()
                    }
                } finally {
                    plugin.allowAutoUpdate = allowAutoUpdate
                }
            } finally {
                // The outer finally deletes the temp file whether zipping or loading failed.
                file.delete()
            }
        }
    }
}
