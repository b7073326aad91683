// Stand-in for the host product's command parser API: fields named in a command, the values they take from
// prefix trees, and the installers that fill the trees.
package jetbrains.youtrack.api.parser

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.parser.api.PrefixIterableKey

/** A field a command names, such as a custom field; its values are in the trees of its keys */
interface IField {
    val isPrototyped: Boolean
    /** The custom field prototype the field stands for, if [isPrototyped] */
    val customFieldPrototype: Entity?

    fun getTreeKeys(ctx: IContext): Iterable<PrefixIterableKey<*>>
}

/** Something a user may be offered while typing */
interface Suggestable

class Suggestion(val option: String, val description: String?) {
    var categoryName: String? = null
}

/** Where suggestions are made: the projects, and the command context when a command is typed */
class LocalContext(val projects: Collection<XdProject>, val commandContext: ICommandContext? = null)

/** A value in a prefix tree */
interface IFieldValue<T> : Suggestable {
    val fieldValue: T?
    val name: String?
    val containsKeyWords: Boolean
    val isPrimary: Boolean
    val isUnintersectable: Boolean

    fun getDisplayName(filterGroup: IField?, user: XdUser): String?
    fun getSuggestion(context: LocalContext, matching: String, completionStart: Int, completionEnd: Int): Suggestion?
    fun isAccessible(context: IContext, user: XdUser): Boolean
    fun isAccessible(context: IContext): Boolean = isAccessible(context, context.user)
    fun matchesContext(context: ISearchContext): Boolean
    fun shouldSuggest(): Boolean
    fun shouldSuggest(command: PredefinedCommandType?): Boolean

    /** The field the value stands for when a command gives the value alone */
    fun getAloneField(): IField?
    fun getRangeEndName(): String?
}

enum class AliasFlag { PRESENTATION, COMMAND }

/** A name of a field in commands */
class FieldAlias(val matchingStart: Int, val alias: String, vararg flags: AliasFlag) {
    val isCommand: Boolean = AliasFlag.COMMAND in flags
}

/** Fills prefix trees when the application starts */
interface IPrefixTreeInstaller {
    fun install()
}

/** Adds trees of values to fields */
interface FieldTreeKeyExtender {
    fun getAdditionalTreeKeys(field: IField, ctx: IContext): Iterable<PrefixIterableKey<*>>?
}
