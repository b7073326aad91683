// Stand-in for the host product's types of the scripting type system.
package jetbrains.charisma.persistence.customfields.meta

open class YType(val name: String)

class YClazz(name: String) : YType(name)
