// Stand-in for the host product's tree of string values in commands: any text is a string.
package jetbrains.charisma.customfields.simple.string

import jetbrains.charisma.parser.ParsedValueTreeKey

class StringTreeKey : ParsedValueTreeKey<String>("string", { it.takeIf { text -> text.isNotEmpty() } })
