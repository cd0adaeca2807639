/* Stand-in for the host tool's field group controller: holds the subject and runs the fields' actions. */
package com.geensys.eclipse.dialogs.controllers;

import com.geensys.eclipse.dialogs.CompositeField;
import com.geensys.eclipse.dialogs.IField;
import com.geensys.swt.actions.ActionExecuter;

public abstract class FieldGroupController<T> {
    protected T subject;

    public void setSubject(T subject) {
        this.subject = subject;
    }

    public ActionExecuter getActionExecuter() {
        return action -> action.run();
    }

    public abstract CompositeField createFields();

    public abstract void refreshFields();

    public abstract boolean updateModel(IField field);
}
