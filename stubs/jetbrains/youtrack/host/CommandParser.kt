// Stand-in for the host product's command parser: a command is read word by word as a field followed by a value
// from the field's trees, or a value alone from the installed trees; each value creates the executor that applies it.
package jetbrains.youtrack.host

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.keyword.BaseField
import jetbrains.charisma.keyword.charIterableFactory
import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.parser.CategoryTreeKey
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.FieldTreeKeyExtender
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.LogicException
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.spring.runtime.ServiceLocator

class CommandParser(private val context: ICommandContext) : ICommandList {
    /** Why the last field named in the command took no value */
    private var valueRequired: String? = null

    /** The executors of the command, those of tail commands last */
    fun parse(command: String): List<ICommandExecutor> {
        val words = command.trim().split(Regex("""\s+""")).filter { it.isNotEmpty() }
        if (words.isEmpty()) throw LogicException("The command is empty")
        val commandType = PredefinedCommandType.values().firstOrNull { it.name.equals(words[0], true) }?.takeIf { words.size > 1 }
        var at = if (commandType != null) 1 else 0
        val executors = mutableListOf<ICommandExecutor>()
        while (at < words.size) {
            valueRequired = null
            val (executor, end) = withField(words, at, commandType) ?: alone(words, at, commandType)
                ?: throw LogicException(valueRequired ?: "Unknown command: ${words.drop(at).joinToString(" ")}")
            executors += executor
            at = end
        }
        return executors.sortedBy { it.isTailCommand() }
    }

    /** The texts of the words from [from], longest first, each with the index after it */
    private fun spans(words: List<String>, from: Int) = (words.size downTo from + 1).map { words.subList(from, it).joinToString(" ") to it }

    private fun withField(words: List<String>, at: Int, type: PredefinedCommandType?): Pair<ICommandExecutor, Int>? {
        for ((name, fieldEnd) in spans(words, at)) {
            for (field in fields(name)) {
                for ((text, end) in spans(words, fieldEnd)) {
                    create(values(treeKeys(field), text), field, type)?.let { return it to end }
                }
                valueRequired = field.getValueRequiredMessage(type)
            }
        }
        return null
    }

    private fun alone(words: List<String>, at: Int, type: PredefinedCommandType?): Pair<ICommandExecutor, Int>? {
        for ((text, end) in spans(words, at)) {
            create(values(prefixTrees.installedKeys, text), null, type)?.let { return it to end }
        }
        return null
    }

    /** The custom field and the fields in the tree of fields with that name */
    private fun fields(name: String): List<BaseField> {
        val nodes = prefixTrees.read { data ->
            data.getTree(ServiceLocator.getBean(CategoryTreeKey::class.java)).prefixIterator()
                .takeIf { it.move(charIterableFactory.createCharSequenceIterable(name)) }?.getValues(null)?.toList().orEmpty()
        }
        return (listOfNotNull(XdCustomFieldPrototype.findPrototype(name)?.let { CustomFieldField(it) }) +
            nodes.filter { it.alias.isCommand && it.alias.alias.equals(name, true) }.map { it.field }.filterIsInstance<BaseField>())
            .sortedBy { it.getOrdinal() }
    }

    private fun treeKeys(field: IField): List<PrefixIterableKey<*>> = field.getTreeKeys(context) +
        ServiceLocator.context.getBeansOfType(FieldTreeKeyExtender::class.java).values.flatMap { it.getAdditionalTreeKeys(field, context) ?: emptyList() }

    private fun values(keys: List<PrefixIterableKey<*>>, text: String): List<Any> = prefixTrees.read { data ->
        keys.flatMap { key ->
            data.getTree(key).prefixIterator().let { if (it.move(charIterableFactory.createCharSequenceIterable(text))) it.getValues(null) else emptyList() }
        }
    }

    private fun create(values: List<Any>, field: IField?, type: PredefinedCommandType?): ICommandExecutor? =
        values.filterIsInstance<ICommandExecutorFactory>().firstOrNull { it.canCreateExecutor(context, type, field, false) }
            ?.create(this, type, field, context)

    /** A custom field; setting its own values by command is the host's and is not rebuilt, so its values are those of other trees */
    private class CustomFieldField(private val prototype: XdCustomFieldPrototype) : BaseField() {
        override fun getPresentation() = prototype.presentation
        override val isPrototyped get() = true
        override val customFieldPrototype: Entity get() = prototype.entity
        override fun getTreeKeys(ctx: IContext): Iterable<PrefixIterableKey<*>> = emptyList()
    }
}
