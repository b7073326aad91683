/*
 * Subtype of the standard Callable interface that adds no members.
 */
package jetbrains.youtrack.workflow.model;

public interface Callable<T> extends java.util.concurrent.Callable<T> {
}
