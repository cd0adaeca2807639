/* Stand-in for the host tool's action framework: runs the actions raised from its widgets. */
package elorn.actions;

public interface ActionExecuter {
    void executeAction(Action action);
}
