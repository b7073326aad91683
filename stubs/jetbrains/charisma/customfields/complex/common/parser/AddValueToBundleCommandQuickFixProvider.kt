// Stand-in for the host product's quick fix of commands that adds a missing value to a field's bundle: modules may
// forbid it for a field. The stand-in's command parser offers no such quick fix, so only the checkers' type is here.
package jetbrains.charisma.customfields.complex.common.parser

import jetbrains.charisma.customfields.persistence.XdProjectCustomField

class AddValueToBundleCommandQuickFixProvider {
    interface CanAddValueToBundleAdditionalChecker {
        fun canApplyQuickFix(field: XdProjectCustomField): Boolean
    }
}
