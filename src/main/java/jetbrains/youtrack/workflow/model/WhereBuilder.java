/*
 * Builds query conditions for workflow scripts, and returns each one as a BooleanExpression that
 * wraps an Exodus query node. Field names are resolved through the valueResolveUtil service bean
 * for this builder's project and entity type, which starts as Issue. The resolver supplies the
 * stored property name, whether the field is primitive, its value type, and how to unwrap script
 * values. The combinators and, or and not take the nodes out of existing expressions and wrap a
 * new node around them. link returns a nested builder for the type on the far side of a link, and
 * that builder's wrap sends every condition back through its parent.
 */
package jetbrains.youtrack.workflow.model;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.NodeBase;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.PropertyNotNull;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver;
import jetbrains.youtrack.scripts.wrappers.ValueResolveUtil;

import org.jetbrains.annotations.NotNull;

public class WhereBuilder {
  private String entityType;
  private Entity project;

  public WhereBuilder(Entity project) {
    this.project = project;
    this.entityType = "Issue";
  }

  /**
   * Only Link calls this. It leaves project null, so field lookups in a nested builder pass a null
   * project to the resolver.
   */
  private WhereBuilder(String entityType) {
    this.entityType = entityType;
  }

  protected String getFieldDbName(String name) {
    PropertyValueResolver field = getFieldInfo(name);
    return field.getPropertyName();
  }

  /**
   * Every condition goes through wrap, so overriding it, as Link does, changes how all results of
   * this builder are packaged.
   */
  protected BooleanExpression wrap(NodeBase node) {
    return new NodeBaseWrapper(node);
  }

  @NotNull
  protected PropertyValueResolver getFieldInfo(String name) {
    ValueResolveUtil valueResolveUtil = (ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil");
    PropertyValueResolver propertyValueResolver = valueResolveUtil.getPropertyValueResolver(null, project, getEntityType(), name);
    // An unknown field name fails with a localized error that names the entity type, the field and
    // the project's name, falling back to IssueFolderImpl.getNullName().
    if (propertyValueResolver == null) {
      throw new LocalizedLogicException(new LocalizationObject("WhereBuilder.Can_not_resolve_property_{type}_{name}_in_project_{2}",
                                                               new Object[]{getEntityType(), name, PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName())}));
    }
    return propertyValueResolver;
  }

  public Link link(String name) {
    PropertyValueResolver field = getFieldInfo(name);
    // The field's type name becomes the nested builder's entity type, so names passed to the Link
    // are resolved against the linked type.
    return new Link(this, field.getPropertyName(), field.getTypeName());
  }

  public BooleanExpression eq(Object value) {
    ValueResolveUtil valueResolveUtil = (ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil");
    // Matches the entity itself rather than one of its fields: the script value is unwrapped to an
    // Entity and compared by id through EqualNode.
    EntityValueResolver entityValueResolver = valueResolveUtil.getProjectEntityValueResolver(null, project, getEntityType(), false);
    return wrap(new EqualNode((Entity) entityValueResolver.unwrap(value)));
  }

  public BooleanExpression neq(Object value) {
    // Inside a Link the node taken from eq is already a link decorator, and Link.wrap decorates
    // the negation a second time.
    return wrap(new UnaryNot(eq(value).getNode()));
  }

  public BooleanExpression eq(String name, Object value) {
    PropertyValueResolver field = getFieldInfo(name);
    // A primitive field compares the unwrapped value as a property; any other field compares it as
    // a linked entity.
    if (field.isPrimitive()) {
      return wrap(new PropertyEqual(field.getPropertyName(), (Comparable) field.unwrap(value)));
    }
    return wrap(new LinkEqual(field.getPropertyName(), (Entity) field.unwrap(value)));
  }

  public BooleanExpression neq(String name, Object value) {
    return wrap(new UnaryNot(eq(name, value).getNode()));
  }

  public BooleanExpression not(BooleanExpression node) {
    return wrap(new UnaryNot(node.getNode()));
  }

  public BooleanExpression pr(String name, Object min, Object max) {
    // Unlike the other range helpers, min and max reach PropertyRange as given and are not
    // unwrapped through the resolver.
    return wrap(new PropertyRange(getFieldDbName(name), (Comparable) min, (Comparable) max));
  }

  public BooleanExpression plt(String name, Object max) {
    PropertyValueResolver field = getFieldInfo(name);
    String propertyName = field.getPropertyName();
    Class type = field.getType();
    // PropertyRange bounds are inclusive, so the strict upper bound is built as previousLess of
    // the unwrapped max for the field's type, with that type's negative infinity as the lower end.
    return wrap(new PropertyRange(propertyName, PrimitiveAssociationSemantics.negativeInfinity(type), PrimitiveAssociationSemantics.previousLess((Comparable) field.unwrap(max), type)));
  }

  public BooleanExpression pgt(String name, Object min) {
    PropertyValueResolver field = getFieldInfo(name);
    String propertyName = field.getPropertyName();
    Class type = field.getType();
    // The strict lower bound is built as nextGreater of the unwrapped min, with the type's
    // positive infinity as the upper end.
    return wrap(new PropertyRange(propertyName, PrimitiveAssociationSemantics.nextGreater((Comparable) field.unwrap(min), type), PrimitiveAssociationSemantics.positiveInfinity(type)));
  }

  public BooleanExpression ple(String name, Object max) {
    PropertyValueResolver field = getFieldInfo(name);
    String propertyName = field.getPropertyName();
    Class type = field.getType();
    // The bound is inclusive, so the unwrapped max itself is the upper end.
    return wrap(new PropertyRange(propertyName, PrimitiveAssociationSemantics.negativeInfinity(type), (Comparable) field.unwrap(max)));
  }

  public BooleanExpression pge(String name, Object min) {
    PropertyValueResolver field = getFieldInfo(name);
    String propertyName = field.getPropertyName();
    Class type = field.getType();
    // The bound is inclusive, so the unwrapped min itself is the lower end.
    return wrap(new PropertyRange(propertyName, (Comparable) field.unwrap(min), PrimitiveAssociationSemantics.positiveInfinity(type)));
  }

  public BooleanExpression pnn(String name) {
    // Matches entities whose resolved property holds a value.
    return wrap(new PropertyNotNull(getFieldDbName(name)));
  }
  
  public BooleanExpression and(BooleanExpression left, BooleanExpression right) {
    return wrap(new And(left.getNode(), right.getNode()));
  }

  public BooleanExpression or(BooleanExpression left, BooleanExpression right) {
    return wrap(new Or(left.getNode(), right.getNode()));
  }

  protected String getEntityType() {
    return entityType;
  }

  /**
   * A builder for the entity type at the far end of a named link. It is also a BooleanExpression
   * on its own.
   */
  public class Link extends WhereBuilder implements BooleanExpression {
    private String linkName;
    private WhereBuilder parent;

    public Link(WhereBuilder parent, String linkName, String entityType) {
      super(entityType);
      this.parent = parent;
      this.linkName = linkName;
    }

    // conditions built on the linked entity are applied through the link of the parent
    @Override
    public BooleanExpression wrap(NodeBase node) {
      // Because this goes through parent.wrap, links can nest: each level adds its own decorator
      // until the root builder makes a plain NodeBaseWrapper.
      return parent.wrap(new LinksEqualDecorator(linkName, node, getEntityType()));
    }

    @Override
    public NodeBase getNode() {
      // Used on its own, a Link gives PropertyEqual of the link name with true, wrapped by the
      // parent, and ignores this Link's own type.
      return parent.wrap(new PropertyEqual(linkName, true)).getNode();
    }

  }
}
