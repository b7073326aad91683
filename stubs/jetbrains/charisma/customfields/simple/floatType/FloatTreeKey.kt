// Stand-in for the host product's tree of float values in commands.
package jetbrains.charisma.customfields.simple.floatType

import jetbrains.charisma.parser.ParsedValueTreeKey

class FloatTreeKey : ParsedValueTreeKey<Double>("float", { it.toDoubleOrNull() })
