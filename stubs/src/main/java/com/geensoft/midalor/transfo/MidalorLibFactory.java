/* Replacement for the outside Modelica library com.geensoft.midalor: parses the .mo files of a folder (a subset of Modelica). */
package com.geensoft.midalor.transfo;

import com.geensoft.midalor.ast.structure.MRestriction;
import com.geensoft.midalor.model.MBaseClass;
import com.geensoft.midalor.model.MidalorDirectory;
import com.geensoft.midalor.model.MoParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MidalorLibFactory {
    /**
     * Reads the .mo files of the folder and of its sub-folders that hold a package.mo. A file
     * that does not parse is reported and left out.
     */
    public MidalorLib loadLibrary(File folder, MidalorDirectory[] deps) throws Exception {
        if (!folder.isDirectory()) {
            throw new FileNotFoundException("No Modelica library folder " + folder.getAbsolutePath());
        }
        MidalorLib lib = new MidalorLib(deps);
        read(folder, lib);
        MoParser.link(lib.classes);
        return lib;
    }

    private void read(File folder, MidalorLib lib) {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory() && new File(file, "package.mo").isFile()) {
                read(file, lib);
            } else if (file.isFile() && file.getName().endsWith(".mo")) {
                try {
                    for (MBaseClass c : MoParser.parse(file, lib)) {
                        lib.classes.put(c.getQualifiedName(), c);
                    }
                } catch (IOException e) {
                    System.err.println(e.getMessage());
                }
            }
        }
    }

    /** The library forgets its classes. */
    public void unloadLibrary(MidalorLib lib) {
        lib.classes.clear();
    }

    /** Qualified names of the classes declared in the file, packages left out. */
    public List<String> findModels(File moFile) {
        List<String> names = new ArrayList<String>();
        try {
            for (MBaseClass c : MoParser.parse(moFile, null)) {
                if (c.getRestriction() != MRestriction.PACKAGE) {
                    names.add(c.getQualifiedName());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return names;
    }
}
