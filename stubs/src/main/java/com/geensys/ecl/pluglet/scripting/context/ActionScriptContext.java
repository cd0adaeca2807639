/* Stand-in for the host tool's script context: plain, holds the selection, label and category of a script. */
package com.geensys.ecl.pluglet.scripting.context;

public class ActionScriptContext {
    private Object selection;
    private String label;
    private String category;

    public void setSelection(Object selection) {
        this.selection = selection;
    }

    public Object getSelection() {
        return selection;
    }

    public boolean selectionMatches(Class<?> type) {
        return type.isInstance(selection);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }
}
