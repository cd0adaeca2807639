/* Stand-in for the host tool's code-generation helpers: plain, just enough for the plug-in to run. */
package com.geensoft.ab.simulink30.rtw;

import autosar3x.commonstructure.implementation.Code;
import autosar3x.genericstructure.commonpatterns.inlinetextmodel.inlines.Xfile;
import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.swcomponent.components.AtomicSoftwareComponentType;
import autosar3x.swcomponent.composition.CompositionType;
import autosar3x.swcomponent.swcimplementation.SwcImplementation;
import autosar3x.swcomponent.swcinternalbehavior.RunnableEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Util {
    /** True when one of the atomics has an implementation file that exists. */
    public static boolean validImplementationFound(Collection<AtomicSoftwareComponentType> atomics) {
        for (AtomicSoftwareComponentType a : atomics) {
            for (Code code : getCodeDescriptors(getImplementation(a))) {
                for (Xfile x : code.getXfiles()) {
                    if (getFile(x).isFile()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The atomics of the composition and of its inner compositions. */
    public static List<AtomicSoftwareComponentType> getAllAtomics(CompositionType composition) {
        List<AtomicSoftwareComponentType> ret = new ArrayList<AtomicSoftwareComponentType>();
        if (composition != null) {
            for (Identifiable c : composition.getComponents()) {
                if (c instanceof AtomicSoftwareComponentType) {
                    ret.add((AtomicSoftwareComponentType) c);
                } else if (c instanceof CompositionType) {
                    ret.addAll(getAllAtomics((CompositionType) c));
                }
            }
        }
        return ret;
    }

    public static SwcImplementation getImplementation(AtomicSoftwareComponentType atomic) {
        return atomic.getImplementation();
    }

    public static Collection<Code> getCodeDescriptors(SwcImplementation implementation) {
        return implementation == null ? Collections.<Code>emptyList() : implementation.getCodeDescriptors();
    }

    public static RunnableEntity getRunnable(Xfile file) {
        return file.getRunnable();
    }

    public static File getFile(Xfile file) {
        return file.getUrl() == null ? null : new File(file.getUrl());
    }

    public static void error(String message) {
        throw new RuntimeException(message);
    }

    public static void error(Throwable t) {
        throw new RuntimeException(t);
    }

    /** A place for a debugger breakpoint: does nothing. */
    public static void halt() {
    }
}
