package jetbrains.youtrack.workflow.ui.issue;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;

public interface StateMachineCustomFieldDTO {
  /**
   * Produces another instance of this same interface for the given issue entity.
   */
  StateMachineCustomFieldDTO createRealDto(Entity issue);
  Map<String, Iterable<String>> getRegularTransitionsFromState(String fieldName);
  /**
   * Function that processes user's action
   */
  void handle(String action);

  /**
   * Function that loads state of the state machine
   */
  String loadStateName();

  String getFieldTranslation(final String fieldName);
}
