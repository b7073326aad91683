// Stand-in for the host product's data of the issue request being served: the project fields it has looked up.
// The stand-in serves no issue-editor requests, so there is no such data and the fields are looked up each time.
package jetbrains.charisma.smartui.dto

import jetbrains.exodus.entitystore.Entity

class IssueRequestDataHolder {
    private val fields = HashMap<Pair<Entity, String>, Entity?>()

    fun hasProjectCustomField(project: Entity, name: String) = (project to name) in fields
    fun getProjectCustomField(project: Entity, name: String) = fields[project to name]
    fun setProjectCustomField(project: Entity, name: String, field: Entity?) { fields[project to name] = field }

    companion object {
        fun get(): IssueRequestDataHolder? = null
    }
}
