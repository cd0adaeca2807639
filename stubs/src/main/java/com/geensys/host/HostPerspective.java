/* Stand-in for the host tool's perspective: the composition view beside the editor area. */
package com.geensys.host;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class HostPerspective implements IPerspectiveFactory {
    public void createInitialLayout(IPageLayout layout) {
        layout.addStandaloneView(CompositionView.ID, false, IPageLayout.LEFT, 0.3f, layout.getEditorArea());
    }
}
