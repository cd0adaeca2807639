/* Replacement for the outside Modelica library com.geensoft.midalor: parses the .mo files of a folder (a subset of Modelica). */
package com.geensoft.midalor.ast.component;

public enum ASTInputOutput {
    input, output
}
