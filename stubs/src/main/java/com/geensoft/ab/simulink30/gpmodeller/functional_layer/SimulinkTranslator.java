/* Stand-in for the host tool's functional layer (translation of a graph model into AUTOSAR elements): plain, just enough for the plug-in to run. */
package com.geensoft.ab.simulink30.gpmodeller.functional_layer;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.swcomponent.components.AtomicSoftwareComponentType;
import autosar3x.swcomponent.components.PPortPrototype;
import autosar3x.swcomponent.components.PortPrototype;
import autosar3x.swcomponent.components.RPortPrototype;
import autosar3x.swcomponent.composition.CompositionType;
import autosar3x.swcomponent.datatype.datatypes.Datatype;
import autosar3x.swcomponent.portinterface.DataElementPrototype;
import autosar3x.swcomponent.portinterface.SenderReceiverInterface;
import autosar3x.swcomponent.swcinternalbehavior.InternalBehavior;
import autosar3x.swcomponent.swcinternalbehavior.RunnableEntity;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.DataReadAccess;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.DataWriteAccess;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref.DataReadAccessDataElement;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref.DataWriteAccessDataElement;

import com.geensoft.ab.simulink30.gpmodeller.Direction;
import com.geensoft.ab.simulink30.gpmodeller.GMInstance;
import com.geensoft.ab.simulink30.gpmodeller.GMInstancePort;
import com.geensoft.ab.simulink30.gpmodeller.GMModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds from the instance flags the function tree and the AUTOSAR elements: compositions,
 * atomics with ports and sender-receiver interfaces, runnables with implicit read/write accesses.
 */
public class SimulinkTranslator {
    private final GMModel model;
    private final CompositionType composition;
    private FunctionComposite fctRoot;
    private final Map<String, Datatype> types = new HashMap<String, Datatype>();

    public SimulinkTranslator(GMModel model, CompositionType composition) {
        this.model = model;
        this.composition = composition;
    }

    /**
     * False when the flags break the rules: an atomic is neither inside an atomic or runnable nor
     * holds a composition or atomic; a runnable lies inside an atomic and not inside a runnable.
     */
    public boolean autosarTranslate() {
        composition.getComponents().clear();
        fctRoot = new FunctionComposite(null, composition);
        return translate(model, fctRoot, null, false);
    }

    private boolean translate(GMModel m, FunctionComposite parent, FunctionAtomic atomic, boolean inRunnable) {
        for (GMInstance inst : m.getInstances()) {
            boolean ok;
            if (inst.isComposition()) {
                if (atomic != null) {
                    return false;
                }
                FunctionComposite f = new FunctionComposite(inst, new CompositionType());
                f.getTargetComposition().setShortName(inst.getName());
                add(parent, f, f.getTargetComposition());
                ok = translate(inst.getGmmodel(), f, null, false);
            } else if (inst.isAtomic()) {
                if (atomic != null) {
                    return false;
                }
                AtomicSoftwareComponentType a = new AtomicSoftwareComponentType(inst.getName());
                a.setInternalBehavior(new InternalBehavior(inst.getName() + "_behavior"));
                a.getInternalBehavior().setComponent(a);
                FunctionAtomic f = new FunctionAtomic(inst, a);
                add(parent, f, a);
                ok = translate(inst.getGmmodel(), parent, f, false);
            } else if (inst.isRunnable()) {
                if (atomic == null || inRunnable) {
                    return false;
                }
                atomic.getFunctions().add(runnable(inst, atomic.getTargetAtomic()));
                ok = translate(inst.getGmmodel(), parent, atomic, true);
            } else {
                ok = translate(inst.getGmmodel(), parent, atomic, inRunnable);
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private void add(FunctionComposite parent, Abstract_Function f, Identifiable target) {
        parent.getFunctions().add(f);
        parent.getTargetComposition().getComponents().add(target);
    }

    /** The runnable's symbol is the name of the instance's model. */
    private FunctionRunnable runnable(GMInstance inst, AtomicSoftwareComponentType atomic) {
        RunnableEntity re = new RunnableEntity(inst.getName());
        re.setSymbol(inst.getGmmodel().getName());
        re.setInternalBehavior(atomic.getInternalBehavior());
        atomic.getInternalBehavior().getRunnables().add(re);
        FunctionRunnable f = new FunctionRunnable(inst, re);
        for (GMInstancePort ip : inst.getPorts()) {
            Direction dir = ip.getDirection() == Direction.IN || ip.getDirection() == Direction.OUT ? ip.getDirection()
                    : ip.getGmport().getDirection();
            if (dir != Direction.IN && dir != Direction.OUT) {
                continue;
            }
            DataElementPrototype de = new DataElementPrototype(ip.getName());
            de.setType(type(ip.getGmport().getType()));
            SenderReceiverInterface sri = new SenderReceiverInterface(ip.getName() + "_If");
            sri.getDataElements().add(de);
            String name = portName(atomic, inst.getName(), ip.getName());
            Abstract_Port port;
            if (dir == Direction.IN) {
                RPortPrototype rp = new RPortPrototype(name);
                rp.setRequiredInterface(sri);
                atomic.getPorts().add(rp);
                DataReadAccess dra = new DataReadAccess("read_" + name);
                dra.setDataElement(new DataReadAccessDataElement(rp, de));
                re.getDataReadAccess().add(dra);
                f.getInputs().add((InputPort) (port = new InputPort(ip)));
            } else {
                PPortPrototype pp = new PPortPrototype(name);
                pp.setProvidedInterface(sri);
                atomic.getPorts().add(pp);
                DataWriteAccess dwa = new DataWriteAccess("write_" + name);
                dwa.setDataElement(new DataWriteAccessDataElement(pp, de));
                re.getDataWriteAccess().add(dwa);
                f.getOutputs().add((OutputPort) (port = new OutputPort(ip)));
            }
            port.getTargetDataElements().add(de);
        }
        return f;
    }

    /** The port's name, prefixed with the runnable's when the atomic already has it. */
    private String portName(AtomicSoftwareComponentType atomic, String runnable, String port) {
        for (PortPrototype p : atomic.getPorts()) {
            if (p.getShortName().equals(port)) {
                return runnable + "_" + port;
            }
        }
        return port;
    }

    private Datatype type(String gmType) {
        String t = gmType == null ? "" : gmType;
        String name = t.contains("Boolean") ? "Boolean" : t.contains("Integer") ? "SInt32" : "Double";
        Datatype dt = types.get(name);
        if (dt == null) {
            types.put(name, dt = new Datatype(name));
        }
        return dt;
    }

    public FunctionComposite getFctRoot() {
        return fctRoot;
    }

    /** The composition translated into. */
    public CompositionType getTopLevelCompo() {
        return composition;
    }
}
