package jetbrains.youtrack.workflow.ext

import java.math.BigInteger

/**
 * Also the previous hash before the first pass and the mark of a never-run handler.
 */
internal val INITIAL_CHANGES_HASH = BigInteger.ONE

// Changes of these properties and links should not trigger rules
internal val globallyIgnoredProperties = setOf(
    "\$\$cachedDescription\$\$",
    "\$\$cachedBareDescription\$\$"
)
internal val globallyIgnoredLinks = setOf("pluggedDataContainers")
