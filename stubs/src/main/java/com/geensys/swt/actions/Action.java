/* Stand-in for the host tool's field actions: plain. */
package com.geensys.swt.actions;

public interface Action {
    String getLabel();

    void run();

    int getExecutionModel();

    class Stub implements Action {
        protected String label;

        public Stub(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public void run() {
        }

        public int getExecutionModel() {
            return 0;
        }
    }
}
