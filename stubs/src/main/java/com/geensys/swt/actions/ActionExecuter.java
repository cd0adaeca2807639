/* Stand-in for the host tool's action executer: plain. */
package com.geensys.swt.actions;

public interface ActionExecuter {
    void executeAction(Action action);
}
