/*
 * Gives workflow scripts a computed, read-only "fileUrl" property on issue attachments. The
 * resolver turns the raw entity into an XdIssueAttachment and returns its fileUrl. It reports the
 * property as always present and open to every user for reading and writing. Any attempt to set it
 * throws.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.scripts.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.scripts.wrappers.impl.SimplePropertyValueResolver
import kotlinx.dnq.toXd
import mu.KLogging
import org.springframework.stereotype.Service

@Service
open class IssueAttachmentFileUrlPropertyValueResolver : SpecificPropertyValueResolverFactory {
    /**
     * The companion supplies a KLogging logger and the property name that propertyName returns.
     */
    companion object: KLogging() {
        const val FILE_URL = "fileUrl"
    }

    override val typeName: String get() = XdIssueAttachment.entityType
    override val propertyName: String get() = FILE_URL

    override fun create(iterableWrapperFactory: IterableWrapperFactory,
                        project: XdProject?,
                        entityMetaData: EntityMetaData,
                        propertyName: String): PropertyValueResolver {
        // The propertyName passed here is the one given to create, not the FILE_URL constant.
        return object : SimplePropertyValueResolver(
            iterableWrapperFactory, propertyName, typeName
        ) {
            override fun get(entity: Entity): Any {
                // The factory is registered for XdIssueAttachment.entityType, so the entity is
                // wrapped as an attachment without a type check.
                val attachment = entity.toXd<XdIssueAttachment>()
                return attachment.fileUrl
            }

            override fun has(entity: Entity): Boolean {
                return true
            }

            /**
             * The user and the write flag are ignored, and true is returned in every case.
             */
            override fun isAccessible(entity: Entity, user: Entity?, write: Boolean): Boolean {
                return true
            }

            /**
             * Any write is rejected, so scripts can read fileUrl but never assign it.
             */
            override fun set(entity: Entity, value: Any?) {
                throw UnsupportedOperationException()
            }
        }
    }
}
