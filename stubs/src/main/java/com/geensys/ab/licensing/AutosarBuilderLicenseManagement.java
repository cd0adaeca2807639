/* Stand-in for the host tool's licence server client: it always refuses, no token is ever checked out. */
package com.geensys.ab.licensing;

public class AutosarBuilderLicenseManagement {
    private static final AutosarBuilderLicenseManagement DEFAULT = new AutosarBuilderLicenseManagement();

    public static class Token {
        public final boolean checkout = false;
    }

    public static AutosarBuilderLicenseManagement getDefault() {
        return DEFAULT;
    }

    public Token getToken(String feature) {
        return new Token();
    }
}
