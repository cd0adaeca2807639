/* Replacement for the outside Modelica library com.geensoft.midalor: parses the .mo files of a folder (a subset of Modelica). */
package com.geensoft.midalor.ast.structure;

public enum MRestriction {
    PACKAGE, MODEL, BLOCK, CONNECTOR, TYPE, ENUMERATION, RECORD, CLASS, FUNCTION
}
