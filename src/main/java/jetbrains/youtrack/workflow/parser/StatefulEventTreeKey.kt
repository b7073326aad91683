/*
 * Spring component whose instance keys the prefix tree of stateful events.
 */
package jetbrains.youtrack.workflow.parser

import jetbrains.youtrack.parser.api.IdentityPrefixCollectionKey
import org.springframework.stereotype.Component

@Component
class StatefulEventTreeKey : IdentityPrefixCollectionKey<EventFieldValue>
