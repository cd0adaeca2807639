/*
 * Builds a three-level GM model in memory, translates it with SimulinkTranslator into a runnable,
 * then runs AutosarRetargetor from a C file into that runnable's implementation file and checks
 * the text. retarget first writes the skeleton that CreateCCodeFile makes, runs the retargetor,
 * and checks that the untouched skeleton was saved beside it as ".back". The first test gets its C
 * file by running RTBuilder on a command file. The second writes a small C file by hand, one
 * construct per retargeting rule.
 */
package midalor.rtbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import autosar3x.swcomponent.composition.CompositionType;

import com.geensoft.ab.simulink30.gpmodeller.Direction;
import com.geensoft.ab.simulink30.gpmodeller.GMInstance;
import com.geensoft.ab.simulink30.gpmodeller.GMInstancePort;
import com.geensoft.ab.simulink30.gpmodeller.GMModel;
import com.geensoft.ab.simulink30.gpmodeller.GMPort;
import com.geensoft.ab.simulink30.gpmodeller.functional_layer.FunctionAtomic;
import com.geensoft.ab.simulink30.gpmodeller.functional_layer.FunctionRunnable;
import com.geensoft.ab.simulink30.gpmodeller.functional_layer.SimulinkTranslator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scripts.cCode.autosar3x.CreateCCodeFile;
import util.common.FileManagement;

/**
 * AutosarRetargetor on generated C files and implementation files made as Generate C Code makes
 * them, for a runnable that the translator builds from the editor's flags.
 */
public class AutosarRetargetorTest
{
	/**
	 * A fresh folder per test; since newFile throws when the file exists, retarget can run only
	 * once per test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Source of signal4.h and signal4.c, which the first test copies next to the generated code.
	 */
	private final File extractors = new File(FileManagement.eINSTANCE.getRTBRootPath(), "code_extractors/C_Embedded");

	/** Model "Top" holding atomic "ctrl" holding runnable "r1" of model symbol, ports u (in) and y, b (out). */
	private FunctionRunnable translate(String symbol)
	{
		// The ports are added to the symbol's model before instance is called, because instance
		// copies the model's ports at that moment.
		GMModel top = model("Top"), sys = model("Sys"), m = model(symbol);
		port(m, "u", Direction.IN, "Real");
		port(m, "y", Direction.OUT, "Real");
		port(m, "b", Direction.OUT, "Boolean");
		instance(top, "ctrl", sys).toggleAtomicFlag();
		instance(sys, "r1", m).toggleRunnableFlag();
		CompositionType compo = new CompositionType();
		compo.setShortName("Compo");
		SimulinkTranslator tr = new SimulinkTranslator(top, compo);
		// The translator must succeed. The runnable is then the first function of the first
		// atomic, that is r1 under ctrl.
		assertTrue(tr.autosarTranslate());
		return ((FunctionAtomic) tr.getFctRoot().getFunctions().get(0)).getFunctions().get(0);
	}

	private GMModel model(String name)
	{
		GMModel m = new GMModel();
		m.setName(name);
		return m;
	}

	private void port(GMModel m, String name, Direction dir, String type)
	{
		GMPort p = new GMPort();
		p.setName(name);
		p.setDirection(dir);
		p.setType(type);
		p.setGmmodel(m);
		m.getPorts().add(p);
	}

	private GMInstance instance(GMModel father, String name, GMModel m)
	{
		GMInstance inst = new GMInstance();
		inst.setName(name);
		inst.setFatherModel(father);
		inst.setGmmodel(m);
		father.getInstances().add(inst);
		// Each model here is used by a single instance, which it records as its unique instance.
		m.setUniqInstance(inst);
		for (GMPort p : m.getPorts())
		{
			GMInstancePort ip = new GMInstancePort();
			ip.setName(p.getName());
			ip.setDirection(p.getDirection());
			ip.setGmport(p);
			ip.setInstance(inst);
			inst.getPorts().add(ip);
		}
		return inst;
	}

	/** Retargets the C file into a new implementation file of the runnable and returns its text. */
	private String retarget(FunctionRunnable run, File cFile) throws IOException
	{
		File impl = tmp.newFile("impl.c");
		// The skeleton is built from the runnable's target runnable, just as the implementation
		// file would be created.
		String skeleton = CreateCCodeFile.implementationCode(run.getTargetRunnable());
		write(impl, skeleton);
		new AutosarRetargetor(run, cFile, impl).run();
		// The retargetor must leave the previous content in a ".back" copy, byte for byte.
		assertEquals(skeleton, read(new File(impl + ".back")));
		return read(impl);
	}

	private static void write(File f, String s) throws IOException
	{
		Files.write(f.toPath(), s.getBytes("UTF-8"));
	}

	private static String read(File f) throws IOException
	{
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void retargetsTheGeneratedCode() throws Exception
	{
		FunctionRunnable run = translate("Ctl");
		File temp = tmp.newFolder("temp");
		// The XML describes Ctl's ports with the generator's types dreal and boolean. The command
		// file loads it, compiles the model, runs embedded C generation and quits.
		File xml = new File(temp, "Ctl.xml"), cmd = new File(temp, "Compo.rtbcmd");
		write(xml, "<package><model name=\"Ctl\"><port name=\"u\"><direction>in</direction><type>dreal</type></port>"
				+ "<port name=\"y\"><direction>out</direction><type>dreal</type></port>"
				+ "<port name=\"b\"><direction>out</direction><type>boolean</type></port></model></package>");
		write(cmd, "open;loadXML " + xml + ";loadModel Dymola_tmp/Ctl;compile;executeTool .Code_generation/Generate_Embedded_C;quit;\n");
		// The property is removed in finally so that a failing generation does not leave it set
		// for later tests.
		System.setProperty("rtbuilder.root", tmp.getRoot().getPath());
		try
		{
			rtbuilder.RTBuilder.main(new String[] { "-cekou", cmd.getPath() });
		}
		finally
		{
			System.clearProperty("rtbuilder.root");
		}
		File cFile = new File(temp, "Ctl.c");
		// signal4.h is placed beside the C file with boolean changed to unsigned char. signal4.c
		// is appended inside a SIGNAL4_C guard, so its helpers are part of the file the retargetor
		// reads.
		write(new File(temp, "signal4.h"), read(new File(extractors, "signal4.h")).replace("typedef short boolean;", "typedef unsigned char boolean;"));
		Files.write(cFile.toPath(), ("#ifndef SIGNAL4_C\n#define SIGNAL4_C\n" + read(new File(extractors, "signal4.c")) + "#endif\n").getBytes(), StandardOpenOption.APPEND);

		String out = retarget(run, cFile);
		// Whitespace is collapsed so only token order counts. The body declares one local per port
		// and calls init once through first_time. It reads u through Rte_IRead_r1_u_u, calls
		// exec_Ctl, and writes y and b through Rte_IWrite.
		assertTrue(out, out.replaceAll("\\s+", " ").contains("void Ctl(void) { VAR(Double, AUTOMATIC) u; VAR(Double, AUTOMATIC) y; VAR(Boolean, AUTOMATIC) b;"
				+ " if (first_time) { first_time = FALSE; init_Ctl(&SELF_DATA); } u = Rte_IRead_r1_u_u();"
				+ " exec_Ctl(&SELF_DATA, &u, &y, &b); Rte_IWrite_r1_y_y(y); Rte_IWrite_r1_b_b(b); }"));
		// These checks compare exact text, double spaces and newlines included, so any change in
		// the retargetor's formatting breaks them.
		assertTrue(out.contains("STATIC FUNC(void, CTRL_CODE)  exec_Ctl(P2VAR(Ctl_data, AUTOMATIC , AUTOMATIC) self, P2VAR(Double , AUTOMATIC , AUTOMATIC) u,"));
		assertTrue(out.contains("STATIC FUNC(UInt8, CTRL_CODE)  sig_bool(VAR(Double, AUTOMATIC) x)\n{"));
		assertTrue(out.contains("/* Add your types here */\ntypedef VAR(Double,TYPEDEF)  dreal;"));
		assertTrue(out.contains("    SInt32 steps;\n} Ctl_data;"));
		assertTrue(out.contains("#define CTRL_START_SEC_VAR_NOINIT_UNSPECIFIED\n#include \"MemMap.h\"\nSTATIC VAR(Ctl_data, CTRL_VAR_NOINIT) SELF_DATA;"));
		assertTrue(out.contains("#define CTRL_START_SEC_VAR_BOOLEAN\n#include \"MemMap.h\"\nSTATIC VAR(Boolean, CTRL_VAR) first_time = TRUE;"));
	}

	@Test
	public void retargetingRules() throws Exception
	{
		FunctionRunnable run = translate("M");
		File cFile = tmp.newFile("M.c");
		// Each line exercises a rule checked below: includes, a used and an unused macro, a
		// boolean typedef in a cast, constants used by value and by address, a declaration with
		// two declarators, and rt_EnableState.
		write(cFile, "#include <math.h>\n#include <stdio.h>\n#define GAIN 2.0\n#define UNUSED 1\n"
				+ "typedef unsigned char boolean_T;\n#define ON ((boolean_T)1)\n"
				+ "typedef struct { int n; } M_data;\n"
				+ "static const int K = 3;\nstatic const int L = 4;\nstatic const int N = 2 + 1;\nstatic int A = 1, B = 2;\n"
				+ "static int rt_EnableState(int e, int p) { return e; }\n"
				+ "void init_M(M_data *self) { self->n = 0; }\n"
				+ "void exec_M(M_data *self, double *u, double *y, unsigned char *b) {\n"
				+ "    const int *p = &L;\n    *y = sqrt(*u) * GAIN + K + *p - -N + A + B;\n    *b = ON;\n"
				+ "    self->n = rt_EnableState(self->n, 0);\n}\n");

		String out = retarget(run, cFile);
		// K is only read by value, so it becomes a bracketed macro. L has its address taken
		// through &L, so it stays a constant variable.
		assertTrue(out.contains("#define K (3)"));
		assertTrue(out.contains("STATIC CONST(SInt32,CTRL_CONST) L = 4;"));
		assertFalse("&L needs no macro", out.contains("#define L"));
		// a macro keeps its precedence, each declarator its own definition, a cast its brackets
		assertTrue(out.contains("#define N (2 + 1)"));
		assertTrue(out, out.contains("A = 1;") && out.contains("B = 2;"));
		// boolean_T inside the cast becomes Boolean.
		assertTrue(out.contains("#define ON ((Boolean)1)"));
		// Includes keep their order under the marker line; GAIN is used and kept, while UNUSED is
		// referenced nowhere and dropped.
		assertTrue(out.contains("/* Add your includes here */\n#include <math.h>\n#include <stdio.h>\n"));
		assertTrue(out.contains("#define GAIN 2.0"));
		assertFalse(out.contains("UNUSED"));
		assertTrue(out.contains("} EnableStates;"));
		// rt_EnableState gets the EnableStates type and fixed parameter names.
		assertTrue(out.contains("STATIC FUNC(EnableStates, CTRL_CODE) rt_EnableState(VAR(Boolean, AUTOMATIC) enableTest, VAR(EnableStates, AUTOMATIC) prevEnableState)\n{"));
	}
}
