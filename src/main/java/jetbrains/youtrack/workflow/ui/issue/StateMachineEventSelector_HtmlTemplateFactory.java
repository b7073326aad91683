/*
 * Creates StateMachineEventSelector template components, either with the default template name and
 * no parent, or under a given parent with a given name and parameters.
 */
package jetbrains.youtrack.workflow.ui.issue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class StateMachineEventSelector_HtmlTemplateFactory implements ITemplateFactory {

  public StateMachineEventSelector_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    // Uses the no-argument constructor, which sets the name "StateMachineEventSelector" and passes
    // no parameters.
    return new StateMachineEventSelector_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentComponent, String templateName, Map<String, Object> templateParameters) {
    return new StateMachineEventSelector_HtmlTemplateComponent(parentComponent, templateName, templateParameters);
  }
}
