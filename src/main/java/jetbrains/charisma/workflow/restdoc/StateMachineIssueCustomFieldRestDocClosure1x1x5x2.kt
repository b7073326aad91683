/*
 * Supplies the list of entity classes that goes with the state-machine custom field documentation,
 * building a new list on each call.
 */
package jetbrains.charisma.workflow.restdoc

import jetbrains.charisma.customfields.complex.build.BuildBundleElement
import jetbrains.charisma.customfields.complex.enumeration.EnumBundleElement
import jetbrains.charisma.customfields.complex.ownedField.OwnedBundleElement
import jetbrains.charisma.customfields.complex.state.StateBundleElement
import jetbrains.charisma.customfields.complex.version.VersionBundleElement
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.security.UserGroup
import kotlin.reflect.KClass

internal object StateMachineIssueCustomFieldRestDocClosure1x1x5x2: () -> List<KClass<*>> {
    /**
     * The seven classes come back in the order written: the state, build, version, owned and enum
     * bundle elements, then user group and user. Any caller that reads the list by position
     * depends on that order.
     */
    override operator fun invoke(): List<KClass<*>> {
        return listOf(
            StateBundleElement::class,
            BuildBundleElement::class,
            VersionBundleElement::class,
            OwnedBundleElement::class,
            EnumBundleElement::class,
            UserGroup::class,
            User::class
        )
    }
}
