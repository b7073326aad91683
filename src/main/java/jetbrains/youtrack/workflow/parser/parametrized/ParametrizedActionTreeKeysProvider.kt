/*
 * Maps an action parameter's declared input type to the parser tree keys that read its value.
 * Spring injects the tree key beans, and init then builds the type map once. Because getTreeKeys
 * reads that map, init must have run first. Plain and entity types wrap their keys in
 * ActionParameterKey, date types use DateParameterKey, and bundle-backed field types use
 * FieldParameterKey. User types are resolved on each call instead of being stored, because their
 * keys come from a command context for the logged-in user.
 */
package jetbrains.youtrack.workflow.parser.parametrized

import javax.annotation.PostConstruct
import jetbrains.charisma.customfields.complex.build.BuildTreeKey
import jetbrains.charisma.customfields.complex.enumeration.EnumTreeKey
import jetbrains.charisma.customfields.complex.ownedField.OwnedFieldTreeKey
import jetbrains.charisma.customfields.complex.state.parser.StateTreeKey
import jetbrains.charisma.customfields.complex.version.VersionTreeKey
import jetbrains.charisma.customfields.parser.datePeriodTreeKey
import jetbrains.charisma.customfields.parser.dateTimeTreeKey
import jetbrains.charisma.customfields.parser.integerTreeKey
import jetbrains.charisma.customfields.parser.relativeDateTreeKey
import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.customfields.persistence.fields.XdEnumField
import jetbrains.charisma.customfields.persistence.fields.XdOwnedField
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.customfields.simple.floatType.FloatTreeKey
import jetbrains.charisma.customfields.simple.string.StringTreeKey
import jetbrains.charisma.keyword.IUserField
import jetbrains.charisma.keyword.issue.IssueIdTreeKey
import jetbrains.charisma.parser.tagTreeKey
import jetbrains.charisma.parser.userGroupTreeKey
import jetbrains.charisma.persistent.project.projectShortNameTreeKey
import jetbrains.charisma.persistent.project.projectTreeKey
import jetbrains.youtrack.context.contextFactory
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("parametrizedActionTreeKeysProvider")
class ParametrizedActionTreeKeysProvider {

    @Autowired
    lateinit var stringTreeKey: StringTreeKey

    @Autowired
    lateinit var floatTreeKey: FloatTreeKey

    @Autowired
    lateinit var issueIdTreeKey: IssueIdTreeKey

    @Autowired
    lateinit var stateTreeKey: StateTreeKey

    @Autowired
    lateinit var versionTreeKey: VersionTreeKey

    @Autowired
    lateinit var ownedTreeKey: OwnedFieldTreeKey

    @Autowired
    lateinit var enumTreeKey: EnumTreeKey

    @Autowired
    lateinit var buildTreeKey: BuildTreeKey

    /**
     * Keys are literal type names such as "string" or "int", or entity type names. Only init fills
     * this map, so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var typeToTreeKeys: Map<String, Iterable<PrefixIterableKey<*>>>
    /**
     * Holds every mapped type plus the user entity type, which has no map entry because
     * getTreeKeys handles it separately.
     */
    lateinit var allowedParamTypes: Set<String>

    @PostConstruct
    fun init() {
        // "instant" and "dateTime" get the same three date keys, wrapped separately for each
        // entry. The period key is looked up by bean name and cast, so a bean of another type
        // would throw ClassCastException here. Projects get two keys, one for the project and one
        // for the short name.
        typeToTreeKeys = mapOf("string" to getDefaultKeys(stringTreeKey),
                "instant" to listOf(dateTimeTreeKey,
                                datePeriodTreeKey,
                                relativeDateTreeKey).map { DateParameterKey(it) },
                "dateTime" to listOf(dateTimeTreeKey,
                                datePeriodTreeKey,
                                relativeDateTreeKey).map { DateParameterKey(it) },
                "int" to getDefaultKeys(integerTreeKey),
                "float" to getDefaultKeys(floatTreeKey),
                "period" to getDefaultKeys(ServiceLocator.getBean("periodTreeKey") as PrefixIterableKey<*>),
                XdUserGroup.entityType to getDefaultKeys(userGroupTreeKey),
                XdProject.entityType to getDefaultKeys(projectTreeKey, projectShortNameTreeKey),
                XdIssue.entityType to getDefaultKeys(issueIdTreeKey),
                XdIssueTag.entityType to getDefaultKeys(tagTreeKey),
                XdState.entityType to getBundleKeys(stateTreeKey),
                XdBuild.entityType to getBundleKeys(buildTreeKey),
                XdProjectVersion.entityType to getBundleKeys(versionTreeKey),
                XdEnumField.entityType to getBundleKeys(enumTreeKey),
                XdOwnedField.entityType to getBundleKeys(ownedTreeKey))
        allowedParamTypes = typeToTreeKeys.keys + XdUser.entityType
    }

    /**
     * Example: "int" yields one ActionParameterKey around integerTreeKey. An unknown type such as
     * "color" yields an empty list rather than null.
     */
    fun getTreeKeys(type: String): Iterable<PrefixIterableKey<*>> {
        return if (type == XdUser.entityType) {
            // Built on every call from a fresh command context for the logged-in user, so the keys
            // reflect whoever is calling.
            IUserField.getUserTreeKeys(contextFactory.createCommandContext(loggedInUser)).map { ActionParameterKey<Any?>(it) }
        } else typeToTreeKeys[type] ?: emptyList<PrefixIterableKey<*>>()
    }

    /**
     * Wraps each key in its own ActionParameterKey and keeps the argument order, for example
     * project before project short name.
     */
    private fun getDefaultKeys(vararg keys : PrefixIterableKey<*>) : Iterable<PrefixIterableKey<*>>  = keys.map { ActionParameterKey<Any?>(it) }

    /**
     * Bundle field types get exactly one FieldParameterKey wrapping the given key.
     */
    private fun getBundleKeys(key : PrefixIterableKey<*>) : Iterable<PrefixIterableKey<*>>  = listOf(FieldParameterKey(key))
}
