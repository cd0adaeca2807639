/* Stand-in for the host tool's C-file script: plain, writes each runnable's implementation file and records it. */
package scripts.cCode.autosar3x;

import autosar3x.commonstructure.implementation.Code;
import autosar3x.genericstructure.commonpatterns.inlinetextmodel.inlines.Xfile;
import autosar3x.swcomponent.components.AtomicSoftwareComponentType;
import autosar3x.swcomponent.composition.CompositionType;
import autosar3x.swcomponent.swcimplementation.SwcImplementation;
import autosar3x.swcomponent.swcinternalbehavior.RunnableEntity;

import com.geensoft.ab.simulink30.rtw.Util;
import com.geensys.ecl.pluglet.scripting.context.ActionScriptContext;
import com.geensys.ecl.pluglet.scripting.iscript.IActionScript;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;

public class CreateCCodeFile implements IActionScript {
    public void initialize(ActionScriptContext sc) {
        sc.setLabel("Create C Code File");
        sc.setCategory("C Code");
    }

    public boolean isActivable(ActionScriptContext sc) {
        return sc.selectionMatches(CompositionType.class) && ((CompositionType) sc.getSelection()).eResource() != null;
    }

    /** Writes <atomic>_<runnable>.c into the composition's project for each runnable. */
    public boolean run(ActionScriptContext sc) {
        CompositionType compo = (CompositionType) sc.getSelection();
        IProject project = WorkspaceSynchronizer.getFile(compo.eResource()).getProject();
        try {
            for (AtomicSoftwareComponentType atomic : Util.getAllAtomics(compo)) {
                SwcImplementation impl = new SwcImplementation(atomic.getShortName() + "_Implementation");
                Code code = new Code(atomic.getShortName() + "_Code");
                impl.getCodeDescriptors().add(code);
                write(project.getFile("Rte_" + atomic.getShortName() + ".h"), RTE_HEADER);
                for (RunnableEntity re : atomic.getInternalBehavior().getRunnables()) {
                    IFile file = project.getFile(atomic.getShortName() + "_" + re.getShortName() + ".c");
                    write(file, implementationCode(re));
                    Xfile xfile = new Xfile(file.getName());
                    xfile.setUrl(file.getLocation().toOSString());
                    xfile.setRunnable(re);
                    code.getXfiles().add(xfile);
                }
                atomic.setImplementation(impl);
            }
        } catch (CoreException | java.io.UnsupportedEncodingException e) {
            Util.error(e);
        }
        return true;
    }

    public void release(ActionScriptContext sc) {
    }

    /** The compiler abstraction and types of the RTE, so that filled files parse again. */
    private static final String RTE_HEADER = "/* RTE of the host tool stand-in */\n#define STATIC static\n"
            + "#define VAR(type, memclass) type\n#define CONST(type, memclass) const type\n"
            + "#define FUNC(type, memclass) type\n#define P2VAR(type, ptrclass, memclass) type *\n"
            + "#define P2CONST(type, ptrclass, memclass) const type *\n#define TRUE 1\n#define FALSE 0\n"
            + "typedef unsigned char Boolean;\ntypedef unsigned char UInt8;\ntypedef signed char SInt8;\n"
            + "typedef unsigned short UInt16;\ntypedef short SInt16;\ntypedef unsigned long UInt32;\n"
            + "typedef long SInt32;\ntypedef float Float;\ntypedef double Double;\n";

    private static void write(IFile file, String text) throws CoreException, java.io.UnsupportedEncodingException {
        ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes("UTF-8"));
        if (file.exists()) {
            file.setContents(in, true, false, null);
        } else {
            file.create(in, true, null);
        }
    }

    /** The skeleton of a runnable's implementation file. */
    public static String implementationCode(RunnableEntity re) {
        AtomicSoftwareComponentType atomic = re.getInternalBehavior().getComponent();
        String sec = atomic.getShortName().toUpperCase() + "_";
        return "/* Runnable " + re.getShortName() + " of " + atomic.getShortName() + " */\n"
                + "#include \"Rte_" + atomic.getShortName() + ".h\"\n"
                + "/* Add your includes here */\n\n"
                + "/* Add your types here */\n\n"
                + "/* Add your data here */\n\n"
                + "/* Add your prototypes here */\n\n"
                + "#define " + sec + "START_SEC_CODE\n#include \"MemMap.h\"\n\n"
                + "/* Add your Methods here */\n\n"
                + "void " + re.getSymbol() + "(void)\n{\n}\n\n"
                + "#define " + sec + "STOP_SEC_CODE\n#include \"MemMap.h\"\n";
    }
}
