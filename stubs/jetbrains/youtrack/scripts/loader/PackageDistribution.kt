// Stand-in for the host product's package distributions: a package's manifest and files as the loader reads them,
// and the preprocessors (beans) that the loader applies to a distribution before it stores the package.
package jetbrains.youtrack.scripts.loader

import jetbrains.youtrack.scripts.persistent.PackageManifest
import jetbrains.youtrack.spring.runtime.ServiceLocator

/** A file of a package */
interface PackageEntry {
    val name: String
    val updated: Long
    val bodyAsString: String?
}

class InMemoryPackageEntry(override val name: String, override val updated: Long, private val body: String) : PackageEntry {
    /** The body, null when it is empty */
    override val bodyAsString: String? get() = body.ifEmpty { null }
}

/** A package: its manifest (package.json) and its other files */
class PackageDistribution(val manifest: PackageManifest, val packageEntries: List<PackageEntry>) {
    /** The visual model of the package, its model.json */
    val modelSource: PackageEntry? get() = packageEntries.firstOrNull { it.name == "model.json" }
}

/** Changes a package before it is loaded */
interface PackageDistributionPreprocessor {
    fun preprocess(pkgDistribution: PackageDistribution): PackageDistribution
}

/** The distribution as every preprocessor bean leaves it */
fun PackageDistribution.preprocessed(): PackageDistribution =
    ServiceLocator.context.getBeansOfType(PackageDistributionPreprocessor::class.java).values.fold(this) { d, p -> p.preprocess(d) }
