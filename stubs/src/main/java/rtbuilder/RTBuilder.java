/* Stand-in for the external code generator: plain, runs a script's commands and writes temp/<model>.c for each model it loads. */
package rtbuilder;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RTBuilder {
    /** Usage: rtbuilder -cekou script; the root folder is the system property rtbuilder.root. */
    public static void main(String[] args) throws Exception {
        File root = new File(System.getProperty("rtbuilder.root"));
        Map<String, Element> models = new HashMap<String, Element>();
        String model = null;
        for (String cmd : new String(Files.readAllBytes(new File(args[args.length - 1]).toPath()), "UTF-8").split(";")) {
            String[] words = cmd.trim().split("\\s+", 2);
            if (words[0].equals("loadXML")) {
                NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(words[1]))
                        .getElementsByTagName("model");
                for (int i = 0; i < list.getLength(); i++) {
                    models.put(((Element) list.item(i)).getAttribute("name"), (Element) list.item(i));
                }
            } else if (words[0].equals("loadModel")) {
                model = words[1].substring(words[1].lastIndexOf('/') + 1);
                if (!models.containsKey(model)) {
                    System.err.println("No model " + model);
                    System.exit(1);
                }
            } else if (words[0].equals("executeTool") && words[1].endsWith("Generate_Embedded_C")) {
                generate(new File(root, "temp/" + model + ".c"), model, models.get(model));
            } else if (words[0].equals("quit")) {
                break;
            }
        }
    }

    /** init_/exec_ functions of the model: each output gets the sum of the inputs. */
    static void generate(File file, String name, Element model) throws Exception {
        StringBuilder args = new StringBuilder();
        StringBuilder sum = new StringBuilder("0.0");
        StringBuilder outs = new StringBuilder();
        for (Node n = model.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals("port")) {
                String port = ((Element) n).getAttribute("name");
                String type = text((Element) n, "type");
                type = "boolean".equals(type) || "int".equals(type) ? type : "dreal";
                args.append(", ").append(type).append(" *").append(port);
                if ("in".equals(text((Element) n, "direction"))) {
                    sum.append(" + (dreal) *").append(port);
                } else {
                    outs.append("    *").append(port).append(" = ")
                            .append("boolean".equals(type) ? "sig_bool(sum)" : "(" + type + ") sum").append(";\n");
                }
            }
        }
        try (PrintWriter w = new PrintWriter(file, "UTF-8")) {
            w.print("/* Embedded C code of model " + name + " (code generator stand-in) */\n"
                    + "#include \"signal4.h\"\n\n"
                    + "typedef struct {\n    int steps;\n} " + name + "_data;\n\n"
                    + "void init_" + name + "(" + name + "_data *self)\n{\n    self->steps = 0;\n}\n\n"
                    + "void exec_" + name + "(" + name + "_data *self" + args + ")\n{\n"
                    + "    dreal sum = " + sum + ";\n    self->steps++;\n" + outs + "}\n");
        }
    }

    private static String text(Element e, String child) {
        NodeList l = e.getElementsByTagName(child);
        return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
    }
}
