/*
 * Renders an issue's state-machine custom field as a link and, when the field is writable, a
 * combobox of the events that can fire from the current state; choosing an event passes it to the
 * DTO. onEnter builds the DTO and field wrapper from the "cf" and "issue" template parameters. The
 * before-render handler then reads the current state's transitions, write access, presentation
 * text and CSS class into fields, and renderTemplate and geteventSelectData read those fields, so
 * both depend on that handler and on onEnter having run. The event list is a JavaScript snippet
 * that fills a client array and hands it to the combobox widget; it is embedded HTML-escaped at
 * render time and returned as an eval response on the Load event.
 */
package jetbrains.youtrack.workflow.ui.issue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class StateMachineEventSelector_HtmlTemplateComponent extends TemplateComponent {

  private StateMachineCustomFieldDTO dto;
  private CustomFieldWrapper cfWrapper;
  /**
   * Maps each event name to the names of the states it leads to from the current state; its keys,
   * in iteration order, become the combobox entries.
   */
  private Map<String, Iterable<String>> transitions;
  /**
   * Taken from the wrapper's write access; chooses between the clickable div with a combobox and a
   * bare link.
   */
  private boolean isUpdatable;
  private String presentation;
  private String cssClazz;

  public StateMachineEventSelector_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public StateMachineEventSelector_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public StateMachineEventSelector_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "StateMachineEventSelector", templateParameters);
  }

  public StateMachineEventSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public StateMachineEventSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public StateMachineEventSelector_HtmlTemplateComponent() {
    super(null, null, "StateMachineEventSelector");
  }

  @Override
  protected void initEventHandlers() {
    // Fills the render-time fields; the transitions are those leaving the state name the DTO loads
    // at this moment.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(TBuilderContext builderContext) {
        String sourceStateName = dto.loadStateName();
        transitions = dto.getRegularTransitionsFromState(sourceStateName);
        isUpdatable = cfWrapper.isWriteAccessible();
        presentation = cfWrapper.getPresentation();
        cssClazz = cfWrapper.getCssClass();
      }
    };
    // On change, the eventSelect input holds the selected entry's id, which is the event name
    // converted to a string, and the DTO handles that event.
    this.addEventHandler(new TemplateEventHandler(getWidget("eventSelect").getEventName("change"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        final String eventName = (String) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("eventSelect")).getWidgetId(), String.class);
        dto.handle(eventName);
      }
    }));
    // The client sends prefix and skip, but geteventSelectData does not use them, so the response
    // always carries every event and is evaluated on the client.
    this.addEventHandler(new TemplateEventHandler(getWidget("eventSelect").getEventName("Load"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        String data = geteventSelectData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  @Override
  protected void onEnter() {
    // Both objects are keyed by the same "cf" and "issue" parameters; the project-level editor
    // data is cast to the state-machine DTO and narrowed to this issue with createRealDto, so a
    // field whose editor data is another type throws ClassCastException here.
    IssueRequestDataHolder listDTO = IssueRequestDataHolder.get();
    this.dto = ((StateMachineCustomFieldDTO) listDTO.getProjectCustomFieldEditorData((Entity) getTemplateParameters().get("cf"))).createRealDto((Entity) getTemplateParameters().get("issue"));
    this.cfWrapper = listDTO.getCustomFieldType((Entity) getTemplateParameters().get("cf")).getFieldWrapper((Entity) getTemplateParameters().get("issue"), (Entity) getTemplateParameters().get("cf"));
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {

    // An explicit "id" parameter overrides the default wrapper name; registering it as the refresh
    // element lets a partial update replace this whole span, and tryRenderHidden may end rendering
    // before any markup is written.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("eventSelectWrapper"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("eventSelectWrapper"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("eventSelectWrapper"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Writable fields get a div whose onclick calls regCC2 around the link; read-only fields get
    // the same link without it.
    if (isUpdatable) {
      builderContext.append("<div class=\"regCC\" onclick=\"");
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("return regCC2(this, event);");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.append("\"><a");
      builderContext.append(" title=\"");
      // The tooltip joins the prototype's display name and the current value, for example "State:
      // Open", and is HTML-escaped as a whole.
      builderContext.append(HtmlStringUtil.html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf"), "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf"), "prototype")) + ": " + presentation));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      builderContext.append(cssClazz);
      builderContext.append(" ");
      if (((StateMachineEventSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isUpdatable == false) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      // In the vertical layout a colour-mark span is added; for the priority field it shows the
      // first character of the value, e.g. "Critical" gives "C", and nothing when the value is
      // null or empty.
      if (IssueRequestDataHolder.get().getVerticalProperties()) {
        builderContext.append("<span class=\"attribute-color-mark ");
        builderContext.append(cssClazz);
        builderContext.append("\">");
        if (IssueRequestDataHolder.get().isVerticalPropertiesIssuePriorityField((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf"))) {
          builderContext.append(HtmlStringUtil.html(isEmpty_q525z2_a0a0a0a0a3a0a0f0a0a0a0b0f0c0c(presentation) ? "" : presentation.charAt(0)));
        }
        builderContext.append("</span>");
      }
      builderContext.append("");
      // Only writable fields get the sm-rule marker, whose tooltip is the localized
      // "Workflow-driven field" message.
      if (((StateMachineEventSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isUpdatable) {
        builderContext.append("<span");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("StateMachineEventSelector.Workflow-driven_field", builderContext)));
        builderContext.append("\"");
        builderContext.append(" class=\"sm-rule\"");
        builderContext.append("></span>");
      }
      builderContext.append(HtmlStringUtil.html(presentation));
      // The drop-down caret appears only when the field is writable and the vertical layout is on.
      if (isUpdatable && IssueRequestDataHolder.get().getVerticalProperties()) {
        builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down\"></span>");
      }
      builderContext.append("</a></div>");
    } else {
      builderContext.append("<a");
      builderContext.append(" title=\"");
      // Same tooltip as the writable branch: prototype display name, colon, current value.
      builderContext.append(HtmlStringUtil.html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf"), "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf"), "prototype")) + ": " + presentation));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      builderContext.append(cssClazz);
      builderContext.append(" ");
      if (((StateMachineEventSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isUpdatable == false) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      // Same colour mark as the writable branch, with the first character shown only for the
      // priority field.
      if (IssueRequestDataHolder.get().getVerticalProperties()) {
        builderContext.append("<span class=\"attribute-color-mark ");
        builderContext.append(cssClazz);
        builderContext.append("\">");
        if (IssueRequestDataHolder.get().isVerticalPropertiesIssuePriorityField((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf"))) {
          builderContext.append(HtmlStringUtil.html(isEmpty_q525z2_a0a0a0a0a3a0a0d0a0a0a0a1a5a2a2(presentation) ? "" : presentation.charAt(0)));
        }
        builderContext.append("</span>");
      }
      builderContext.append("");
      if (((StateMachineEventSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isUpdatable) {
        builderContext.append("<span");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("StateMachineEventSelector.Workflow-driven_field", builderContext)));
        builderContext.append("\"");
        builderContext.append(" class=\"sm-rule\"");
        builderContext.append("></span>");
      }
      builderContext.append(HtmlStringUtil.html(presentation));
      if (isUpdatable && IssueRequestDataHolder.get().getVerticalProperties()) {
        builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down\"></span>");
      }
      builderContext.append("</a>");
    }
    // The current presentation is registered as the eventSelect input's value, and the returned
    // value is written into _valueId so the client knows the initial selection.
    if (isUpdatable) {
      String value = (String) builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(presentation), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("eventSelect"), true), false);

      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("eventSelect"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("eventSelect"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox bind\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"");
      builderContext.append(" local=\"true\"");
      builderContext.append(">");
      // The full event list is embedded at render time, so the combobox can be filled without a
      // Load request; the snippet is HTML-escaped because it sits inside element content.
      builderContext.append("<div style=\"display: none\" class=\"comboboxList\">");
      builderContext.append(HtmlStringUtil.html(((StateMachineEventSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).geteventSelectData("", null)));
      builderContext.append("</div>");
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }

  private String getFieldName() {
    // Reads the "name" attribute of the field's prototype, with null as the default.
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("cf"), "prototype"), "name", String.class, null);
  }

  /**
   * Looks up the event's target states, maps each through the DTO's field translation, and joins
   * them with ", ", e.g. event "Fix" with targets Fixed and Verified gives "Fixed, Verified".
   */
  public String getTargetStates(String event) {
    return IterableUtils.join(Sequence.fromIterable(MapSequence.fromMap(transitions).get(event)).<String>select(new ISelector<String, String>() {

      public String select(String it) {
        return dto.getFieldTranslation(it);
      }
    }), ", ");
  }

  public String geteventSelectData(final String prefix, final Integer skip) {
    // Records are the event names, the keys of the transitions map.
    final Iterable<String> records = MapSequence.fromMap(transitions).keySet();
    boolean remote = false;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // from starts at 0 and to at the key count, so the loop below walks every event.
    size.value = Sequence.fromIterable(records).count();
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        // Entry text is the event followed by its targets in parentheses, e.g. "Fix (Fixed,
        // Verified)".
        _FunctionTypes._return_P1_E0<? extends String, ? super String> renderer = new _FunctionTypes._return_P1_E0<String, String>() {
          public String invoke(String e) {
            return e + " (" + getTargetStates(e) + ")";
          }
        };
        int count = 0;
        Iterator<String> iter = Sequence.fromIterable(records).skip(from.value).iterator();
        while (iter.hasNext() && count < to.value) {
          count++;
          final String r = iter.next();
          // A comma goes before every entry except the first, so the array literal has no trailing
          // comma.
          if (first == false) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          // The id is the event name run through the type converter; this is the value the change
          // handler later reads and passes to handle.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", ");
          builderContext.append("empty: false}");
        }
        // If entries remain, the size stays at the limit; otherwise the size becomes the number
        // actually emitted and is marked exact.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        // The widget id is resolved for the current template component, so the update reaches this
        // component's own combobox.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "eventSelect"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }

  /**
   * Null-or-empty check used by the writable branch before taking the first character of the
   * presentation.
   */
  public static boolean isEmpty_q525z2_a0a0a0a0a3a0a0f0a0a0a0b0f0c0c(String str){
		return str == null || str.length() == 0;
	}

  /**
   * Same null-or-empty check, used by the read-only branch.
   */
  public static boolean isEmpty_q525z2_a0a0a0a0a3a0a0d0a0a0a0a1a5a2a2(String str){
		return str == null || str.length() == 0;
	}
}
