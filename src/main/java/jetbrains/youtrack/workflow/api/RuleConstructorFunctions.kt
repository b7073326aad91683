/*
 * Turns a workflow rule declaration, given as a map of properties, into a tagged rule by writing
 * two keys into it. Each public function is an extension on an entity's companion object, so a
 * Kotlin caller writes XdIssue.onChange(map), XdArticle.action(map) and so on. Every function
 * passes its map to the private setType helper with a fixed pair of strings, one naming the rule
 * kind and one naming the target entity. It then returns that same map. No other key is read,
 * checked or changed here, so title, guard, action, requirements and the rest pass through exactly
 * as the caller supplied them. The functions hold no state and need no particular call order.
 */
package jetbrains.youtrack.workflow.api

import jetbrains.youtrack.article.persistent.XdArticleAttachment
import jetbrains.youtrack.article.persistent.XdArticleComment
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiDocReturns
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.annotations.ApiVisualIgnore
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment

/**
 * The annotation block on each function below holds the script-facing text. Only the two strings
 * passed to setType in the body decide what the returned map says. Here the pair is onChange and
 * Issue, so a map {title: 'Log'} comes back as {title: 'Log', ruleType: 'onChange', target:
 * 'Issue'}.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("""Creates a declaration of a rule that is triggered when a change is applied to an issue.
The object that is returned by this method is normally exported to the `rule` property, otherwise it is not treated as a rule.
@example
var entities = require('@jetbrains/youtrack-scripting-api/entities');
exports.rule = entities.Issue.onChange({
  title: 'On issue change, log its ID',
  action: function(ctx) {
    console.log(ctx.issue.id);
  }
});
@param {Object} ruleProperties A JSON object that defines the properties for the rule.
@param {string} ruleProperties.title The human-readable name of the rule. Displayed in the administrative UI in YouTrack.
@param {Issue~guardFunction} ruleProperties.guard A function that determines the conditions for executing the rule. If the guard condition is not met, the action specified in the rule is not applied to the issue.
@param {Issue~actionFunction} ruleProperties.action The function that is invoked on an issue change.
@param {Requirements} ruleProperties.requirements The set of entities that must be present for the script to work as expected.
@param {Object} [ruleProperties.runOn] Determines which issue events trigger the on-change rule. When not specified, the rule is triggered on an issue change.
@param {boolean} [ruleProperties.runOn.change] When `true`, the rule is triggered on an issue change.
@param {boolean} [ruleProperties.runOn.removal] When `true`, the rule is triggered when an issue is logically deleted.""")
/**
 * The parameter annotation is written with a backslash before the dollar sign. An unescaped dollar
 * inside a Kotlin string literal starts a template, which would try to read a variable named
 * ignore. The backslash keeps the literal text $ignore. The same pattern repeats on every
 * parameter in this file.
 */
@ApiDocReturns("The object representation of the rule.")
fun XdIssue.Companion.onChange(@ApiDoc("\$ignore") ruleProperties: MutableMap<String, Any>) = ruleProperties.setType("onChange", "Issue")

/**
 * Schedule rules share the Issue target with onChange but carry the kind onSchedule. Keys such as
 * search and cron stay in the map unchanged. Nothing here parses the cron expression or evaluates
 * a search function, so a malformed value still comes back tagged.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("""Creates a declaration of a rule that is triggered on a set schedule.
The object that is returned by this method is normally exported to the `rule` property, otherwise it is not treated as a rule.
@example
var entities = require('@jetbrains/youtrack-scripting-api/entities');
exports.rule = entities.Issue.onSchedule({
  title: 'Log IDs of major issues every 5 seconds',
  search: '#Major',
  cron: '0/5 * * * * ?',
  action: function(ctx) {
    console.log(ctx.issue.id);
  }
});
@param {Object} ruleProperties A JSON object that defines the properties for the rule.
@param {string} [ruleProperties.title] The human-readable name of the rule. Displayed in the administrative UI in YouTrack.
@param {string|function} ruleProperties.search A YouTrack search string or a function with no parameters that returns such a string.
The specified action is applied to all issues that match the search and belong to the project that this rule is attached to.
@param {string} ruleProperties.cron A cron expression that specifies the interval for applying the rule.
@param {boolean} [ruleProperties.muteUpdateNotifications] `true` if no notifications should be sent on changes made by this rule or any rule that reacted on a change made by this rule.
@param {boolean} [ruleProperties.modifyUpdatedProperties] When `true`, updates applied by the workflow rule are reflected in the `updated` and `updatedBy` properties of the target entity. Otherwise, the values for these properties remain unchanged.
@param {Issue~actionFunction} ruleProperties.action The function that is invoked on schedule for each issue that matches the search.
@param {Requirements} ruleProperties.requirements The set of entities that must be present for the script to work as expected.""")
/**
 * The return type is inferred from setType, which returns its receiver through apply. The caller
 * therefore gets back the very map it passed in, now mutated, rather than a new map. Any other
 * reference to the argument also sees the two added keys.
 */
@ApiDocReturns("The object representation of the rule.")
fun XdIssue.Companion.onSchedule(@ApiDoc("\$ignore") ruleProperties: MutableMap<String, Any>) = ruleProperties.setType("onSchedule", "Issue")

/**
 * Several companions in this file declare a function named action, and they coexist because Kotlin
 * resolves an extension by its receiver type, here XdIssue.Companion. This Issue variant writes
 * the kind action, unlike its neighbours onChange, onSchedule, stateMachine and sla.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("""Creates a declaration of a rule that a user can apply to one or more issues with a command or menu option.
The object that is returned by this method is normally exported to the `rule` property, otherwise it is not treated as a rule.
@example
var entities = require('@jetbrains/youtrack-scripting-api/entities');
exports.rule = entities.Issue.action({
  title: 'Log comments',
  command: 'log',
  guard: function(ctx) {
    return ctx.issue.isReported;
  },
  action: function(ctx) {
    ctx.issue.comments.forEach(function(comment) {
      console.log(comment.text);
    });
  }
});
@param {Object} ruleProperties A JSON object that defines the properties for the rule.
@param {string} ruleProperties.title The human-readable name of the rule. Displayed in the administrative UI in YouTrack.
@param {string} ruleProperties.command The custom command that triggers the action.
@param {Object} [ruleProperties.userInput] An object that defines the properties for information that will be requested from the user who triggers the action rule.
@param {string|Object} [ruleProperties.userInput.type] The data type for the value that is requested from the user. The following types are supported:
* entities.Field.dateTimeType
* entities.Field.dateType
* entities.Field.integerType
* entities.Field.floatType
* entities.Field.periodType
* entities.Field.stringType
* entities.Build
* entities.EnumField
* entities.Issue
* entities.IssueTag
* entities.OwnedField
* entities.Project
* entities.ProjectVersion
* entities.UserGroup
* entities.User
@param {string} [ruleProperties.userInput.description] The label for the control that is used to collect additional information from the user.
@param {Issue~guardFunction} ruleProperties.guard A function that is invoked to determine whether the action is applicable to an issue.
@param {Issue~actionFunction} ruleProperties.action The function that is invoked when a user triggers this action.
@param {Requirements} ruleProperties.requirements The set of entities that must be present for the script to work as expected.""")
/**
 * The userInput entry, if present, stays a nested object in the map and is not checked against the
 * listed types. If the caller already put a ruleType or target key in the map, setType overwrites
 * those values. The result therefore carries this function's pair regardless of what was passed
 * in.
 */
@ApiDocReturns("The object representation of the rule.")
fun XdIssue.Companion.action(@ApiDoc("\$ignore") ruleProperties: MutableMap<String, Any>) = ruleProperties.setType("action", "Issue")

/**
 * The stateMachine kind is paired with Issue. Alias pairs such as fieldName and stateFieldName, or
 * states and defaultMachine, are copied through as given. This function neither checks whether
 * both members of a pair are set nor throws, so any such conflict goes undetected by this call.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("""Creates a declaration of a state-machine rule. The state-machine imposes restrictions for the transitions between values in a custom field.
You can execute actions when the custom field is set to a value, changes from a value, or transitions from two specific values.
The object that is returned by this method is normally exported to the `rule` property, otherwise it is not treated as a rule.
@example
var entities = require('@jetbrains/youtrack-scripting-api/entities');
exports.rule = entities.Issue.stateMachine({
  title: 'Status state machine',
  fieldName: 'Status',
  states: {
    Open: {
      initial: true,
      transitions: {
        start: {
          targetState: 'In progress'
        }
      }
    },
    'In progress': {
      onEnter: function(ctx) {
        ctx.issue.fields.Assignee = ctx.currentUser;
      },
      transitions: {
        fix: {
          targetState: 'Fixed'
        },
        reopen: {
          targetState: 'Open'
        }
      }
    },
    Fixed: {
      transitions: {
      }
    }
  },
  requirements: {
    Assignee: {
      type: entities.User.fieldType
    }
  }
});
@param {Object} ruleProperties A JSON object that defines the properties for the rule.
@param {string} ruleProperties.title The human-readable name of the rule. Displayed in the administrative UI in YouTrack.
@param {string} [ruleProperties.fieldName] The name of a field that is managed by the state-machine rule. Declare either fieldName or stateFieldName, not both.
@param {string} [ruleProperties.stateFieldName] An alias for ruleProperties.fieldName for building state-machines per issue type. When both stateFieldName and fieldName are declared, an exception is thrown.
@param {Object} [ruleProperties.states] A list of values for a custom field and the possible transitions between them. Declare either states or defaultStateMachine, not both.
@param {Object} [ruleProperties.defaultMachine] An alias for ruleProperties.states for building state-machines per issue type. When both defaultMachine and states are declared, an exception is thrown.
@param {string} [ruleProperties.typeFieldName] The name of a field that defines which state-machine applies to the managed field.
@param {Object} [ruleProperties.alternativeMachines] An object that contains the definitions for one or more state-machines that apply to different types of issues. Object keys are the possible values of the field that is defined by the ruleProperties.typeFieldName. Object values have the same structure that is shown for 'states' in the example.
This parameter is mandatory when the ruleProperties.typeFieldName parameter is specified.
@param {Requirements} ruleProperties.requirements The set of entities that must be present for the script to work as expected.""")
/**
 * For example, a map with title 'Status state machine', fieldName 'Status' and a states object
 * returns with ruleType stateMachine and target Issue added. The states object and its transitions
 * are untouched and are the same object inside the same map.
 */
@ApiDocReturns("The object representation of the rule.")
fun XdIssue.Companion.stateMachine(@ApiDoc("\$ignore") ruleProperties: MutableMap<String, Any>) = ruleProperties.setType("stateMachine", "Issue")

/**
 * Its onEnter, action and onBreach callbacks, like any other property, are stored as plain map
 * values and are not called by this function. This function carries ApiVisualIgnore, which the
 * four Issue functions above do not, as do all the functions after it.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiVisualIgnore
@ApiDoc("""Creates a declaration of a custom SLA policy. An SLA policy defines the time goals for the replies from staff and request resolution.
@example
const entities = require('@jetbrains/youtrack-scripting-api/entities');
exports.rule = entities.Issue.sla({
  title: "Support",
  guard: (ctx) => {
    return false;
  },
  onEnter: (ctx) => {
    console.log('onEnter', ctx.issue.id);
  },
  action: (ctx) => {
    console.log('action', ctx.issue.id);
  },
  onBreach: (ctx) => {
    console.log('onBreach', ctx.issue.id, ctx.breachedField);
  },

  requirements: {
    firstReplyField: {
      type: entities.Field.dateTimeType,
      name: 'First Reply'
    },
    state: {
      type: entities.State.fieldType,
      name: 'State'
    }
  }
});
@param {Object} ruleProperties A JSON object that defines the properties for the SLA policy.
@param {string} ruleProperties.title The human-readable name of the SLA policy. Displayed in the administrative UI in YouTrack.
@param {Issue~slaGuardFunction} ruleProperties.guard A function that is invoked to determine whether the policy is applicable to the ticket.
@param {Issue~slaEnterFunction} ruleProperties.onEnter A function that is invoked when the SLA policy starts applying to the ticket.
@param {Issue~slaActionFunction} ruleProperties.action The function that is invoked when the policy needs to update the ticket. For example, it might pause the timers according to the SLA settings.
@param {Issue~slaBreachFunction} ruleProperties.onBreach A function that is invoked when one of the SLA goals is breached. The name of the field that caused the breach is stored in the ctx.breachedField parameter.
@param {Requirements} ruleProperties.requirements The set of entities that must be present for the script to work as expected.
When you define a custom field of date and time type in the requirements, YouTrack handles this field as an SLA timer.""")
/**
 * An empty map is accepted. The result then holds just the two keys, ruleType sla and target
 * Issue, since setType adds them without requiring any other entry.
 */
@ApiDocReturns("The object representation of the SLA policy.")
fun XdIssue.Companion.sla(@ApiDoc("\$ignore") ruleProperties: MutableMap<String, Any>) = ruleProperties.setType("sla", "Issue")


/**
 * Comment-level actions use the same kind string as issue actions, action, and differ only in the
 * target, IssueComment. Any reader of the returned map therefore needs both keys to tell the two
 * apart.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiVisualIgnore
@ApiDoc("""Creates a declaration of a rule that a user can apply to an issue comment using a menu option.
The object that is returned by this method is normally exported to the `rule` property, otherwise it is not treated as a rule.
@example
var entities = require('@jetbrains/youtrack-scripting-api/entities');
exports.rule = entities.IssueComment.action({
  title: 'Log comment text if comment has attachments',
  guard: function(ctx) {
    return !ctx.issueComment.attachments.isEmpty();
  },
  action: function(ctx) {
    console.log(ctx.issueComment.text);
  }
});
@param {Object} ruleProperties A JSON object that defines the properties for the rule.
@param {string} ruleProperties.title The human-readable name of the rule. Displayed in the administrative UI in YouTrack.
@param {Object} [ruleProperties.userInput] An object that defines the properties for information that will be requested from the user who triggers the action rule.
@param {string|Object} [ruleProperties.userInput.type] The data type for the value that is requested from the user. The following types are supported:
* entities.Field.dateTimeType
* entities.Field.dateType
* entities.Field.integerType
* entities.Field.floatType
* entities.Field.periodType
* entities.Field.stringType
* entities.Build
* entities.EnumField
* entities.Issue
* entities.IssueTag
* entities.OwnedField
* entities.Project
* entities.ProjectVersion
* entities.UserGroup
* entities.User
@param {string} [ruleProperties.userInput.description] The label for the control that is used to collect additional information from the user.
@param {IssueComment~guardFunction} ruleProperties.guard A function that is invoked to determine whether the action is applicable to an issue comment.
@param {IssueComment~actionFunction} ruleProperties.action The function that is invoked when a user triggers this action.
@param {Requirements} ruleProperties.requirements The set of entities that must be present for the script to work as expected.""")
/**
 * In Kotlin this is called as XdIssueComment.action(map), resolved through the companion receiver.
 * The body hands the map straight to setType and adds nothing else.
 */
@ApiDocReturns("The object representation of the rule.")
fun XdIssueComment.Companion.action(@ApiDoc("\$ignore") ruleProperties: MutableMap<String, Any>) = ruleProperties.setType("action", "IssueComment")


/**
 * Attachment actions on issues are tagged action and IssueAttachment. The target string is a plain
 * literal, so renaming it here changes what every reader of the target key sees, and no compiler
 * check ties it to the receiver type.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiVisualIgnore
@ApiDoc("""Creates a declaration of a rule that a user can apply to an issue attachment using a menu option.
The object that is returned by this method is normally exported to the `rule` property, otherwise it is not treated as a rule.
@example
var entities = require('@jetbrains/youtrack-scripting-api/entities');
exports.rule = entities.IssueAttachment.action({
  title: 'Log attachment name',
  guard: function(ctx) {
    return ctx.issueAttachment.issue.isReported;
  },
  action: function(ctx) {
    console.log(ctx.issueAttachment.name);
  }
});
@param {Object} ruleProperties A JSON object that defines the properties for the rule.
@param {string} ruleProperties.title The human-readable name of the rule. Displayed in the administrative UI in YouTrack.
@param {Object} [ruleProperties.userInput] An object that defines the properties for information that will be requested from the user who triggers the action rule.
@param {string|Object} [ruleProperties.userInput.type] The data type for the value that is requested from the user. The following types are supported:
* entities.Field.dateTimeType
* entities.Field.dateType
* entities.Field.integerType
* entities.Field.floatType
* entities.Field.periodType
* entities.Field.stringType
* entities.Build
* entities.EnumField
* entities.Issue
* entities.IssueTag
* entities.OwnedField
* entities.Project
* entities.ProjectVersion
* entities.UserGroup
* entities.User
@param {string} [ruleProperties.userInput.description] The label for the control that is used to collect additional information from the user.
@param {IssueAttachment~guardFunction} ruleProperties.guard A function that is invoked to determine whether the action is applicable to an issue attachment.
@param {IssueAttachment~actionFunction} ruleProperties.action The function that is invoked when a user triggers this action.
@param {Requirements} ruleProperties.requirements The set of entities that must be present for the script to work as expected.""")
/**
 * A map {title: 'Log attachment name', guard: g, action: a} comes back as the same map with
 * ruleType 'action' and target 'IssueAttachment' added. That gives five keys in total.
 */
@ApiDocReturns("The object representation of the rule.")
fun XdIssueAttachment.Companion.action(@ApiDoc("\$ignore") ruleProperties: MutableMap<String, Any>) = ruleProperties.setType("action", "IssueAttachment")


/**
 * Article change rules reuse the onChange kind from the Issue variant and switch the target to
 * Article. The kind string alone therefore does not identify which entity the rule watches.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiVisualIgnore
@ApiDoc("""Creates a declaration of a rule that is triggered when a change is applied to an article.
The object that is returned by this method is normally exported to the `rule` property, otherwise it is not treated as a rule.
@example
var entities = require('@jetbrains/youtrack-scripting-api/entities');
exports.rule = entities.Article.onChange({
  title: 'On article change, log its ID',
  action: function(ctx) {
    console.log(ctx.article.id);
  }
});
@param {Object} ruleProperties A JSON object that defines the properties for the rule.
@param {string} ruleProperties.title The human-readable name of the rule. Displayed in the administrative UI in YouTrack.
@param {Article~guardFunction} ruleProperties.guard A function that determines the conditions for executing the rule. If the guard condition is not met, the action specified in the rule is not applied to the article.
@param {Article~actionFunction} ruleProperties.action The function that is invoked on an article change.
@param {Requirements} ruleProperties.requirements The set of entities that must be present for the script to work as expected.
@param {Object} [ruleProperties.runOn] Determines which article events trigger the on-change rule. When not specified, the rule is triggered on an article change.
@param {boolean} [ruleProperties.runOn.change] When `true`, the rule is triggered on an article change.
@param {boolean} [ruleProperties.runOn.removal] When `true`, the rule is triggered when an article is logically deleted.""")
/**
 * The runOn object, with its change and removal flags, is left as supplied. This function sets no
 * default for it when it is absent, so an absent runOn stays absent in the returned map.
 */
@ApiDocReturns("The object representation of the rule.")
fun XdArticle.Companion.onChange(@ApiDoc("\$ignore") ruleProperties: MutableMap<String, Any>) = ruleProperties.setType("onChange", "Article")

/**
 * Article menu actions pair action with Article. This extension shares the XdArticle.Companion
 * receiver with onChange above, so within that receiver the two are told apart by function name.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiVisualIgnore
@ApiDoc("""Creates a declaration of a rule that a user can apply to an article using a menu option.
The object that is returned by this method is normally exported to the `rule` property, otherwise it is not treated as a rule.
@example
var entities = require('@jetbrains/youtrack-scripting-api/entities');
exports.rule = entities.Article.action({
  title: 'Log article comments',
  guard: function(ctx) {
    return ctx.article.comments.isEmpty();
  },
  action: function(ctx) {
    ctx.article.comments.forEach(function(comment) {
      console.log(comment.text);
    });
  }
});
@param {Object} ruleProperties A JSON object that defines the properties for the rule.
@param {string} ruleProperties.title The human-readable name of the rule. Displayed in the administrative UI in YouTrack.
@param {Object} [ruleProperties.userInput] An object that defines the properties for information that will be requested from the user who triggers the action rule.
@param {string|Object} [ruleProperties.userInput.type] The data type for the value that is requested from the user. The following types are supported:
* entities.Field.dateTimeType
* entities.Field.dateType
* entities.Field.integerType
* entities.Field.floatType
* entities.Field.periodType
* entities.Field.stringType
* entities.Build
* entities.EnumField
* entities.Issue
* entities.IssueTag
* entities.OwnedField
* entities.Project
* entities.ProjectVersion
* entities.UserGroup
* entities.User
@param {string} [ruleProperties.userInput.description] The label for the control that is used to collect additional information from the user.
@param {Article~guardFunction} ruleProperties.guard A function that is invoked to determine whether the action is applicable to an article.
@param {Article~actionFunction} ruleProperties.action The function that is invoked when a user triggers this action.
@param {Requirements} ruleProperties.requirements The set of entities that must be present for the script to work as expected.""")
/**
 * As with every public function here, the parameter type is MutableMap<String, Any>. A read-only
 * Map cannot be passed, and entry values are non-null by type. setType relies on mutability to
 * insert its two keys in place.
 */
@ApiDocReturns("The object representation of the rule.")
fun XdArticle.Companion.action(@ApiDoc("\$ignore") ruleProperties: MutableMap<String, Any>) = ruleProperties.setType("action", "Article")


/**
 * Article comment actions are tagged action and ArticleComment. This mirrors the IssueComment pair
 * above with only the target string changed.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiVisualIgnore
@ApiDoc("""Creates a declaration of a rule that a user can apply to an article comment using a menu option.
The object that is returned by this method is normally exported to the `rule` property, otherwise it is not treated as a rule.
@example
var entities = require('@jetbrains/youtrack-scripting-api/entities');
exports.rule = entities.ArticleComment.action({
  title: 'Log comment text if comment has attachments',
  guard: function(ctx) {
    return !ctx.articleComment.attachments.isEmpty();
  },
  action: function(ctx) {
    console.log(ctx.articleComment.text);
  }
});
@param {Object} ruleProperties A JSON object that defines the properties for the rule.
@param {string} ruleProperties.title The human-readable name of the rule. Displayed in the administrative UI in YouTrack.
@param {Object} [ruleProperties.userInput] An object that defines the properties for information that will be requested from the user who triggers the action rule.
@param {string|Object} [ruleProperties.userInput.type] The data type for the value that is requested from the user. The following types are supported:
* entities.Field.dateTimeType
* entities.Field.dateType
* entities.Field.integerType
* entities.Field.floatType
* entities.Field.periodType
* entities.Field.stringType
* entities.Build
* entities.EnumField
* entities.Issue
* entities.IssueTag
* entities.OwnedField
* entities.Project
* entities.ProjectVersion
* entities.UserGroup
* entities.User
@param {string} [ruleProperties.userInput.description] The label for the control that is used to collect additional information from the user.
@param {ArticleComment~guardFunction} ruleProperties.guard A function that is invoked to determine whether the action is applicable to an article comment.
@param {ArticleComment~actionFunction} ruleProperties.action The function that is invoked when a user triggers this action.
@param {Requirements} ruleProperties.requirements The set of entities that must be present for the script to work as expected.""")
/**
 * The guard and action functions are stored as map values under their own keys and are not called
 * here. The returned map holds them alongside the two new keys.
 */
@ApiDocReturns("The object representation of the rule.")
fun XdArticleComment.Companion.action(@ApiDoc("\$ignore") ruleProperties: MutableMap<String, Any>) = ruleProperties.setType("action", "ArticleComment")


/**
 * Article attachment actions are tagged action and ArticleAttachment, the sixth distinct target
 * string in this file. The full set is Issue, IssueComment, IssueAttachment, Article,
 * ArticleComment and ArticleAttachment.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiVisualIgnore
@ApiDoc("""Creates a declaration of a rule that a user can apply to an article attachment using a menu option.
The object that is returned by this method is normally exported to the `rule` property, otherwise it is not treated as a rule.
@example
var entities = require('@jetbrains/youtrack-scripting-api/entities');
exports.rule = entities.ArticleAttachment.action({
  title: 'Log attachment name',
  guard: function(ctx) {
    return !ctx.articleAttachment.article.comments.isEmpty();
  },
  action: function(ctx) {
    console.log(ctx.articleAttachment.name);
  }
});
@param {Object} ruleProperties A JSON object that defines the properties for the rule.
@param {string} ruleProperties.title The human-readable name of the rule. Displayed in the administrative UI in YouTrack.
@param {Object} [ruleProperties.userInput] An object that defines the properties for information that will be requested from the user who triggers the action rule.
@param {string|Object} [ruleProperties.userInput.type] The data type for the value that is requested from the user. The following types are supported:
* entities.Field.dateTimeType
* entities.Field.dateType
* entities.Field.integerType
* entities.Field.floatType
* entities.Field.periodType
* entities.Field.stringType
* entities.Build
* entities.EnumField
* entities.Issue
* entities.IssueTag
* entities.OwnedField
* entities.Project
* entities.ProjectVersion
* entities.UserGroup
* entities.User
@param {string} [ruleProperties.userInput.description] The label for the control that is used to collect additional information from the user.
@param {ArticleAttachment~guardFunction} ruleProperties.guard A function that is invoked to determine whether the action is applicable to an article attachment.
@param {ArticleAttachment~actionFunction} ruleProperties.action The function that is invoked when a user triggers this action.
@param {Requirements} ruleProperties.requirements The set of entities that must be present for the script to work as expected.""")
/**
 * The body hands the map to setType with the pair action and ArticleAttachment. The returned value
 * is the argument map itself with those two entries written.
 */
@ApiDocReturns("The object representation of the rule.")
fun XdArticleAttachment.Companion.action(@ApiDoc("\$ignore") ruleProperties: MutableMap<String, Any>) = ruleProperties.setType("action", "ArticleAttachment")

// Marks the rule properties with the rule kind and the entity type it targets.
private fun MutableMap<String, Any>.setType(ruleType: String, targetType: String) = apply {
    // Writes the kind under the ruleType key. An existing value under that key is replaced, not
    // merged, because map assignment overwrites.
    this["ruleType"] = ruleType
    // Writes the target entity name under the target key. The two assignments touch different
    // keys, so their order does not affect the result. apply then returns this same map as the
    // function's value.
    this["target"] = targetType
}
