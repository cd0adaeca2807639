/*
 * Stand-in for the host tool's action framework: plain. Style bits: 32 a check action, 128 a separator.
 * Visibility: 1 shown and enabled, 3 hidden.
 */
package elorn.actions;

import org.eclipse.swt.graphics.Image;

public interface Action {
    int CHECK = 32;

    int SEPARATOR = 128;

    int VISIBLE = 1;

    int HIDDEN = 3;

    void run();

    String getLabel();

    int getStyle();

    boolean hasStyle(int style);

    int getExecutionModel();

    int getVisibility();

    Image getImage();

    boolean getBooleanState();

    String getToolTip();

    class Stub implements Action {
        protected String label;

        private final int style;

        public Stub(String label) {
            this.label = label;
            this.style = 0;
        }

        public Stub(int style) {
            this.style = style;
        }

        public void run() {
        }

        public String getLabel() {
            return label;
        }

        public int getStyle() {
            return style;
        }

        public boolean hasStyle(int bits) {
            return (getStyle() & bits) == bits;
        }

        public int getExecutionModel() {
            return 0;
        }

        public int getVisibility() {
            return VISIBLE;
        }

        public Image getImage() {
            return null;
        }

        public boolean getBooleanState() {
            return false;
        }

        public String getToolTip() {
            return getLabel();
        }
    }
}
