/* Replacement for the outside Modelica library com.geensoft.midalor: parses the .mo files of a folder (a subset of Modelica). */
package com.geensoft.midalor.model;

public interface MidalorDirectory {
    MBaseClass getBaseClass(String qualifiedName);
}
