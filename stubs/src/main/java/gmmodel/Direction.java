/* Replacement for the outside library gmmodel: a Modelica class as a graph of models, instances, ports and links. */
package gmmodel;

public enum Direction {
    IN, OUT, OTHER
}
