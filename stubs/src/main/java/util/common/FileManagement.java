/* Stand-in for the host tool's file settings: plain, the code generator's folder from a setting. */
package util.common;

import java.io.File;

public class FileManagement {
    public static final FileManagement eINSTANCE = new FileManagement();

    /**
     * System property rtbuilder.root, else environment RTBUILDER_ROOT, else the folder
     * stubs/rtbuilder of the checkout found above the working directory or this class.
     */
    public String getRTBRootPath() {
        String root = System.getProperty("rtbuilder.root", System.getenv("RTBUILDER_ROOT"));
        if (root != null) {
            return root;
        }
        java.security.CodeSource cs = FileManagement.class.getProtectionDomain().getCodeSource();
        for (String start : new String[] { System.getProperty("user.dir"), cs == null ? "." : cs.getLocation().getPath() }) {
            for (File f = new File(start).getAbsoluteFile(); f != null; f = f.getParentFile()) {
                File dir = new File(f, "stubs/rtbuilder");
                if (new File(dir, "rtbuilder").isFile()) {
                    return dir.getPath();
                }
            }
        }
        return new File("stubs/rtbuilder").getAbsolutePath();
    }

    /** The generator's launcher in the root folder. */
    public String getRTBExePath() {
        return new File(getRTBRootPath(), "rtbuilder").getPath();
    }
}
