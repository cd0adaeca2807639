/* Stand-in for the host tool's dialog fields: a field label shown as a link. */
package com.geensys.eclipse.dialogs;

public abstract class HyperLinkFieldLabel {
    public abstract void hyperlinkSelected(String href);
}
