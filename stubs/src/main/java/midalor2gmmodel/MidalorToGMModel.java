/* Replacement for the outside library midalor2gmmodel: turns a Modelica class into a gmmodel graph. */
package midalor2gmmodel;

import com.geensoft.midalor.ast.component.ASTInputOutput;
import com.geensoft.midalor.ast.structure.MRestriction;
import com.geensoft.midalor.model.MBaseClass;
import com.geensoft.midalor.model.MBaseClassRef;
import com.geensoft.midalor.model.MComponent;
import com.geensoft.midalor.model.MConnection;
import com.geensoft.midalor.model.MParameter;
import com.geensoft.midalor.model.MidalorDirectory;
import com.geensoft.midalor.model.MidalorUtil;
import com.geensoft.midalor.transfo.MidalorLib;
import com.geensoft.midalor.transfo.MidalorLibFactory;

import gmmodel.Direction;
import gmmodel.GMInstance;
import gmmodel.GMInstancePort;
import gmmodel.GMLink;
import gmmodel.GMModel;
import gmmodel.GMPort;
import gmmodel.GMProperty;

import java.io.File;
import java.util.List;

public class MidalorToGMModel {
    /**
     * Connector components become ports, model and block components instances with their own
     * models, connections between two instances links, modifiers instance properties.
     */
    public static GMModel readClass(String folder, String qualifiedName) throws Exception {
        MidalorLib lib = new MidalorLibFactory().loadLibrary(new File(folder), new MidalorDirectory[0]);
        MBaseClass cl = lib.getBaseClass(qualifiedName);
        if (cl == null) {
            throw new IllegalArgumentException("No class " + qualifiedName + " in " + folder);
        }
        return model(lib, cl, null, null);
    }

    private static GMModel model(MidalorLib lib, MBaseClass cl, GMModel top, GMInstance uniqInstance) {
        GMModel model = new GMModel(cl.getName(), top, uniqInstance);
        model.getProperties().add(new GMProperty("qualifiedName", cl.getQualifiedName()));
        components(lib, cl, model, top == null ? model : top);
        links(lib, cl, model);
        return model;
    }

    private static void components(MidalorLib lib, MBaseClass cl, GMModel model, GMModel top) {
        for (MComponent c : cl.getComponents()) {
            MBaseClass type = c.getBaseClass().getValue(lib);
            MRestriction restriction = type == null ? null : type.getRestriction();
            if (restriction == MRestriction.CONNECTOR) {
                ASTInputOutput io = c.getInputOutput(lib);
                Direction direction = io == ASTInputOutput.input ? Direction.IN : io == ASTInputOutput.output ? Direction.OUT : Direction.OTHER;
                model.getPorts().add(new GMPort(c.getName(), direction, model, type.getQualifiedName()));
            } else if (restriction == MRestriction.MODEL || restriction == MRestriction.BLOCK) {
                GMInstance instance = new GMInstance(c.getName(), model);
                instance.setGmmodel(model(lib, type, top, instance));
                for (GMPort port : instance.getGmmodel().getPorts()) {
                    instance.getPorts().add(new GMInstancePort(port, instance));
                }
                for (MParameter p : c.getParameters()) {
                    instance.getProperties().add(new GMProperty(p.getName(), MidalorUtil.toString(p.getValue())));
                }
                model.getInstances().add(instance);
            }
        }
        for (MBaseClassRef ref : cl.getSuperClasses()) {
            MBaseClass superClass = ref.getValue(lib);
            if (superClass != null) {
                components(lib, superClass, model, top);
            }
        }
    }

    private static void links(MidalorLib lib, MBaseClass cl, GMModel model) {
        for (MConnection connection : cl.getConnections()) {
            GMInstancePort src = instancePort(model, MidalorUtil.searchComponents(lib, cl, connection.getSource()));
            GMInstancePort dest = instancePort(model, MidalorUtil.searchComponents(lib, cl, connection.getTarget()));
            if (src != null && dest != null) {
                if (src.getDirection() == Direction.IN && dest.getDirection() == Direction.OUT) {
                    GMInstancePort input = src;
                    src = dest;
                    dest = input;
                }
                String name = src.getInstance().getName() + "." + src.getName() + "-" + dest.getInstance().getName() + "." + dest.getName();
                model.getLinks().add(new GMLink(name, src, dest));
            }
        }
        for (MBaseClassRef ref : cl.getSuperClasses()) {
            MBaseClass superClass = ref.getValue(lib);
            if (superClass != null) {
                links(lib, superClass, model);
            }
        }
    }

    /** The instance port for [instance, port]; null for a port of the model itself. */
    private static GMInstancePort instancePort(GMModel model, List<MComponent> end) {
        if (end.size() == 2) {
            for (GMInstance instance : model.getInstances()) {
                if (instance.getName().equals(end.get(0).getName())) {
                    for (GMInstancePort port : instance.getPorts()) {
                        if (port.getName().equals(end.get(1).getName())) {
                            return port;
                        }
                    }
                }
            }
        }
        return null;
    }
}
