/* Stand-in for the host tool's composition view: the composition's name, the contributed field groups and scripts. */
package com.geensys.host;

import com.geensys.eclipse.dialogs.controllers.FieldGroupController;
import com.geensys.ecl.pluglet.scripting.context.ActionScriptContext;
import com.geensys.ecl.pluglet.scripting.iscript.IActionScript;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;

public class CompositionView extends ViewPart {
    public static final String ID = "com.geensys.host.compositionView";

    private final List<IActionScript> scripts = new ArrayList<IActionScript>();
    private final List<Button> buttons = new ArrayList<Button>();
    private final List<FieldGroupController<Object>> sections = new ArrayList<FieldGroupController<Object>>();
    private Object composition;

    @SuppressWarnings("unchecked")
    public void createPartControl(Composite parent) {
        parent.setLayout(new GridLayout(1, false));
        try {
            composition = HostModel.getComposition();
            new Label(parent, SWT.NONE).setText("Composition: " + ((autosar3x.genericstructure.infrastructure.identifiable.Identifiable) composition).getShortName());
            for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("com.geensoft.ab.simulink30.sections")) {
                FieldGroupController<Object> section = (FieldGroupController<Object>) e.createExecutableExtension("class");
                section.setSubject(composition);
                section.createFields().createWidgets(parent);
                section.refreshFields();
                sections.add(section);
            }
            Composite bar = new Composite(parent, SWT.NONE);
            bar.setLayout(new GridLayout(1, false));
            for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("com.geensoft.ab.simulink30.scripts")) {
                IActionScript script = (IActionScript) e.createExecutableExtension("class");
                Button button = new Button(bar, SWT.PUSH);
                button.addListener(SWT.Selection, ev -> press(script));
                scripts.add(script);
                buttons.add(button);
            }
        } catch (CoreException e) {
            throw new IllegalStateException(e);
        }
        refreshScripts();
    }

    /** Runs the script as the host does: a new context with the selection, run, then release. */
    private void press(IActionScript script) {
        ActionScriptContext sc = new ActionScriptContext();
        script.initialize(sc);
        sc.setSelection(composition);
        if (script.isActivable(sc)) {
            script.run(sc);
        }
        script.release(sc);
        for (FieldGroupController<Object> section : sections) {
            section.refreshFields();
        }
        refreshScripts();
    }

    private void refreshScripts() {
        for (int i = 0; i < scripts.size(); i++) {
            ActionScriptContext sc = new ActionScriptContext();
            scripts.get(i).initialize(sc);
            sc.setSelection(composition);
            buttons.get(i).setEnabled(scripts.get(i).isActivable(sc));
            buttons.get(i).setText(sc.getLabel());
        }
        buttons.forEach(b -> b.getParent().layout());
    }

    public void setFocus() {
        refreshScripts();
    }
}
