// Stand-in for the host product's listener of issue events (notifications); the module only names its type.
package jetbrains.charisma.event

interface IEventIssueListener
