// Stand-in for the host product's custom fields of an issue, under their older package name.
package jetbrains.charisma.persistence.customfields

typealias IssueCustomField = jetbrains.charisma.customfields.rest.IssueCustomField<*>
