/*
 * Generates embedded C code for every runnable in the translator's function tree with an external
 * code-generator executable, then appends shared helper code to each generated file and retargets
 * it onto the runnable's implementation file. run checks out a licence token and schedules a
 * Populator job. In that job a refresh is followed by generate_code, then inject_code, then
 * another refresh. The first two share the tool's temp directory: generate_code leaves one
 * <symbol>.c per runnable there, and processRunnable looks each one up by that same runnable
 * symbol. Printer concatenates command and project text; LineFilter rewrites lines while a file is
 * copied.
 */
package midalor.ui;

import autosar3x.commonstructure.implementation.Code;
import autosar3x.genericstructure.commonpatterns.inlinetextmodel.inlines.Xfile;
import autosar3x.swcomponent.composition.CompositionType;
import autosar3x.swcomponent.swcimplementation.SwcImplementation;
import autosar3x.swcomponent.swcinternalbehavior.RunnableEntity;

import com.geensoft.ab.simulink30.gpmodeller.GMInstance;
import com.geensoft.ab.simulink30.gpmodeller.GMInstancePort;
import com.geensoft.ab.simulink30.gpmodeller.GMModel;
import com.geensoft.ab.simulink30.gpmodeller.GMObject;
import com.geensoft.ab.simulink30.gpmodeller.GMPort;
import com.geensoft.ab.simulink30.gpmodeller.functional_layer.Abstract_Function;
import com.geensoft.ab.simulink30.gpmodeller.functional_layer.Abstract_Port;
import com.geensoft.ab.simulink30.gpmodeller.functional_layer.FunctionAtomic;
import com.geensoft.ab.simulink30.gpmodeller.functional_layer.FunctionComposite;
import com.geensoft.ab.simulink30.gpmodeller.functional_layer.FunctionRunnable;
import com.geensoft.ab.simulink30.gpmodeller.functional_layer.GMUtil;
import com.geensoft.ab.simulink30.gpmodeller.functional_layer.SimulinkTranslator;
import com.geensoft.ab.simulink30.rtw.Util;
import com.geensoft.midalor.model.MBaseClass;
import com.geensoft.midalor.transfo.MidalorLib;
import com.geensys.ab.licensing.AutosarBuilderLicenseManagement;

import elorn.SwtResources;
import elorn.actions.Action;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import midalor.MidalorConfiguration;
import midalor.rtbuilder.AutosarRetargetor;
import midalor.ui.editor.MOSwtResources;
import midalor.ui.editor.Utils;

import zendedor.RTBuilderConfiguration;
import zendedor.RTBuilderSerializer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;
import org.eclipse.swt.graphics.Image;

import util.common.FileManagement;

public abstract class CCodePopulateAction extends Action.Stub
{
	public CCodePopulateAction(String label)
	{
		super (label);
	}

	protected abstract SimulinkTranslator getTranslator();

	public void run()
	{
		// Without a checked-out "SIMULINK" token the action returns silently and no job is
		// scheduled.
		AutosarBuilderLicenseManagement licMgr= AutosarBuilderLicenseManagement.getDefault();
		if (!licMgr.getToken("SIMULINK").checkout) // no token available
			return;
		
		final SimulinkTranslator tr= getTranslator();
		// The translator is passed into the job once; the job runs asynchronously, so run returns
		// before any code is generated.
		Populator populator = new Populator(tr);
		populator.schedule();
	}
	@Override
	public int getStyle()
	{	
		return 1;
	}
	
	@Override
	public int getExecutionModel()
	{
		return 1;
	}
	
	protected CompositionType getComposition()
	{
		// Returns null when either the translator or its function root is missing.
		SimulinkTranslator tr= getTranslator();
		if(tr != null) 
		{
			FunctionComposite fct = tr.getFctRoot();
			if(fct == null)
				return null;
			
			return fct.getTargetComposition();
		}
		return null;
	}
	
	public int getVisibility()
	{
		CompositionType compo= getComposition();
		
		// Visibility is 1 when a valid implementation exists among the composition's atomics,
		// otherwise 3.
		if (Util.validImplementationFound(Util.getAllAtomics(compo)))
			return 1;
		return 3;
	}
	public Image getImage()
	{
		MOSwtResources resources= (MOSwtResources) SwtResources.getSharedInstance(MOSwtResources.class);
		return resources.getImage("/icons/fillCCode.gif");
	}
	
	protected GMPort findSLPortInRunnable(Abstract_Port prt, FunctionRunnable run)
	{
		// Takes the port's own representation and falls back to the instance port behind its
		// origin's IO port when there is none.
		GMInstancePort myInstance= prt.getSimulinkRepresetation();
		if (myInstance == null)
			myInstance= prt.getSimulinkOrigin().getThePortOfMyIOPort();
			
		// Returns the first runnable port on the same branch as that instance, with the ancestor
		// test run both ways; returns null if none matches.
		for (GMInstancePort p : run.getSimulinkOrigin().getPorts())
			if (myInstance.getAncestor().isAncestorOf(p) || p.getAncestor().isAncestorOf(myInstance))
				return p.getGmport();
		return null;
	}
	
	protected Collection<FunctionRunnable> getAllRunnables(SimulinkTranslator tr)
	{
		// A depth-first walk: composites are entered recursively and each atomic contributes all
		// its runnables, in getFunctions order; ArrayList keeps any duplicates.
		class Collector
		{
			Collection<FunctionRunnable> col= new ArrayList<FunctionRunnable>();
			public Collection<FunctionRunnable> run(SimulinkTranslator tr)
			{
				run(tr.getFctRoot());
				return col;
			}
			private void run(FunctionComposite fct)
			{
				for (Abstract_Function f : fct.getFunctions())
					if (f instanceof FunctionComposite)
						run((FunctionComposite)f);
					else if (f instanceof FunctionAtomic)
						col.addAll(((FunctionAtomic)f).getFunctions());
			}
		}
		return new Collector().run(tr);
	}
	////////////////////////////////////////////////////////////////////////////////////////////////
	protected class Populator extends WorkspaceJob
	{
		protected SimulinkTranslator tr;
		protected IProject project;
		protected Collection<FunctionRunnable> runnables;
		protected String mdlFile;
		protected String mdlDir;
		
		Populator(SimulinkTranslator translator)
		{
			super(getLabel());
			tr= translator;
			// The composition, the "_mdlFile" path and the runnable list are read once here, so
			// later changes to the tree are not seen by this job. project stays null when the
			// composition's resource is not a workspace file, and nothing is refreshed then.
			CompositionType compo= tr.getFctRoot().getTargetComposition();
			IFile file= WorkspaceSynchronizer.getFile(compo.eResource());
			project= file == null ? null : file.getProject();
			File f= new File(GMUtil.getPersistanceInfo(compo, "_mdlFile"));
			mdlFile= f.getName();
			mdlDir= f.getParent();
			runnables= getAllRunnables(tr);
		}
		public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException
		{
			try
			{
				// Progress budget of 100: 5 per refresh, 45 for generation and 45 for injection.
				// The refreshes make the workspace see files the external tool writes.
				monitor.beginTask("", 100);
				if (project != null)
					project.refreshLocal(IResource.DEPTH_INFINITE, new SubProgressMonitor(monitor, 5));
				generate_code(new SubProgressMonitor(monitor, 45));										
				inject_code(new SubProgressMonitor(monitor, 45));
				if (project != null)
					project.refreshLocal(IResource.DEPTH_INFINITE, new SubProgressMonitor(monitor, 5));
				// Cancellation is only reported here; work already done by generation or injection
				// stays in place.
				return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
			}
			finally
			{
				monitor.done();
			}
		}
		private void inject_code(IProgressMonitor monitor)
		{
			try
			{
				// One unit per runnable. The catch lies outside the loop, so an IOException from
				// one runnable skips every runnable after it.
				monitor.beginTask("", runnables.size());
				monitor.setTaskName("Injecting ERT Code into implementation code");
				for (FunctionRunnable run: runnables)
				{
					if (monitor.isCanceled())
						break;
					processRunnable(run);
					monitor.worked(1);
				}
			}
			catch (IOException e)
			{
				Util.error(e);
			}
			finally
			{
				monitor.done();
			}
		}
		protected void processRunnable(FunctionRunnable run) throws IOException
		{
			RunnableEntity arRunnable= run.getTargetRunnable();
			// Only code descriptors of the component implementation that owns the runnable's
			// internal behaviour are scanned.
			SwcImplementation impl= Util.getImplementation(arRunnable.getInternalBehavior().getComponent());
			Collection<Xfile> files= new HashSet<Xfile>();
			File tmpDir= getTempDir();
			File runnableAutosar=null;
			
			// Each Xfile mapped to this runnable repeats the append and the retarget. With two
			// matching Xfiles, signal4.c is appended twice, and the second copy is compiled out by
			// the SIGNAL4_C guard.
			for (Code code : Util.getCodeDescriptors(impl))
				for (Xfile xfile : code.getXfiles())
					if (Util.getRunnable(xfile) == arRunnable)
					{
						runnableAutosar= Util.getFile(xfile);
						if (runnableAutosar == null)
							Util.error("no file for descriptor " + code.getShortName());

						// The name must match the symbol that generate_code passed to loadModel
						// for this runnable.
						File cFile= new File(tmpDir, arRunnable.getSymbol() + ".c");
						if (!cFile.isFile() || !cFile.exists())
							Util.error("Can't find runnable file: " + cFile);
				 
				//Inject signal4.c
		            BufferedReader rd= new BufferedReader(new FileReader(new File(getTempDir(), "../code_extractors/C_Embedded/signal4.c")));
		            // Opened in append mode, so the generated C file keeps its content and the
		            // inlined block goes at its end.
		            Printer pr = new Printer(cFile, true);
		            pr.println();
		            pr.println("/* Inlined code from signal4.c */");
		            pr.println("#ifndef SIGNAL4_C");
		            pr.println("#define SIGNAL4_C");
		            String line;
		            while((line= rd.readLine()) != null) 
		            	pr.println(line);
		            rd.close();
		            pr.println("#endif");
		            pr.close();
		            
		        // Retargeting runs on the C file only after the signal4.c block has been appended.
		        new AutosarRetargetor(run, cFile, runnableAutosar).run();
					}
		}
		private void generate_code(IProgressMonitor monitor)
		{
			// checkModificationDates returns true, so the generator branch below is taken.
			if (!checkModificationDates())
			{
				monitor.beginTask("No need to call generator", 1);
				monitor.worked(1);
				monitor.done();
			}
			else
			{
				File rtbRoot= new File(FileManagement.eINSTANCE.getRTBRootPath());
				File rtBuilderRc= new File(rtbRoot, ".rtbuilderrc");
				
				try
				{
					// The tool's rc file is overridden before the tool runs, and the finally block
					// restores it whether generation succeeds or fails.
					setupRtbuilderOptions(rtBuilderRc, false);
					
					String globalname= tr.getTopLevelCompo().getShortName();
					// Two units per runnable: one is added as each runnable's commands are
					// written, and the rest in one step after the tool exits. With 3 runnables
					// that is 6 units: 3 during the loop, then 3 at once.
					monitor.beginTask("Generating Embedded C code", runnables.size() * 2);
					String mapping_xml= Utils.getPlugletPath("/midalor/rtbuilder/mapping.xml");
					File temp= getTempDir();
					
		            //Copy signal4.h, turning "typedef short boolean" into "typedef unsigned char boolean"
					copyFile(new File(temp , "../code_extractors/C_Embedded/signal4.h"), new File(temp, "signal4.h") , 
		            		new LineFilter (){public String processLine(String s)
		            		{ if (s.matches("\\s*typedef\\s+short\\s+boolean\\s*;"))
		            		  {
		            			return"typedef unsigned char boolean;";
		            		  }
		            		  return s;}});  
					
					File sxprj= new File(temp, globalname + ".sxprj");
					writeSxprj(sxprj);
					// Deletes only the plain files directly in Dymola_tmp before the new models
					// are loaded, so models from an earlier run are not picked up.
					cleanupDir(new File(getDymolaLib() + "/Dymola_tmp"));
					File rtbcmd= new File(temp, globalname + ".rtbcmd");
					Printer wr= new Printer(rtbcmd);
					// print writes no newline, so every command sits on one line separated only by
					// ';'; only the final quit ends with a newline.
					wr.print("open;");
					wr.print("openProject ", sxprj.toString().replace('\\', '/'), ";");
					for (FunctionRunnable run: runnables)
					{
						GMInstance simulinkOrigin = run.getSimulinkOrigin();
						GMModel gmmodel = simulinkOrigin.getGmmodel();
						// The model is found by the GM model's "qualifiedName" property in the
						// currently loaded library.
						String fullpath = gmmodel.getPropertyNamed("qualifiedName");
						MidalorLib  modelicalib = MidalorConfiguration.getInstance().getCurrentlib() ;			    	
						MBaseClass model =  modelicalib.getBaseClass(fullpath);
						
						RTBuilderConfiguration config = new RTBuilderConfiguration(modelicalib,new File(mapping_xml));						
						String symbol= run.getTargetRunnable().getSymbol();						
						// One XML model file is written per runnable, named by its symbol, and
						// loadXML reads it just before that symbol's model is loaded from
						// Dymola_tmp.
						File xmlfile = new File(temp, symbol	+ ".xml");									
						RTBuilderSerializer.writeGPModel(xmlfile, model,config);																							 						
						wr.print("loadXML ", xmlfile.toString().replace('\\', '/'), ";");
						wr.print("loadModel Dymola_tmp/", symbol, ";");
						wr.print("compile;");
						wr.print("executeTool .Code_generation/Generate_Embedded_C;");
						monitor.worked(1);
					}
					wr.println("quit;");
					wr.close();
					
					monitor.setTaskName("Calling RTBuilder");
					// Each path is one element of the array, so a path with spaces stays one argument.
					String [] args={   FileManagement.eINSTANCE.getRTBExePath()  ,     "-cekou" ,  rtbcmd.toString() };
					Process pr= Runtime.getRuntime().exec(args);
					// The process streams are closed at once, so its output is discarded; waitFor
					// blocks the job until the tool exits, and only then is the command script
					// deleted.
					pr.getInputStream().close();
					pr.getOutputStream().close();
					pr.getErrorStream().close();
					pr.waitFor();  
					rtbcmd.delete();  
					monitor.worked(runnables.size());				 
				} 
				catch (Exception e)
				{
					// A failed generation ends the job before injection.
					Util.error(e);
				}
				finally
				{
		            setupRtbuilderOptions(rtBuilderRc, true);
					monitor.done();
				}
			}
		}
		private void setupRtbuilderOptions(File rtBuilderRc, boolean restore)
		{
			try
			{
				// The backup sits next to the rc file, with ".bak" added to its name.
				File bak= new File(rtBuilderRc.toString() + ".bak");
				if (restore)
				{
					// Restoring copies the backup back and deletes it; without a backup the rc
					// file is left as it is.
					if (bak.exists())
					{
						copyFile(bak, rtBuilderRc);
						bak.delete();
					}
				}
				else
				{
					// copyFile does nothing when the rc file is missing. The append then creates
					// an rc file holding only these two options, and restore later finds no
					// backup, so that file stays.
					copyFile(rtBuilderRc, bak);
					Printer pr= new Printer(rtBuilderRc, true);
					pr.println("sildex*postProcessor: .rien_");
					pr.println("sildex*withProbes: false");
					pr.close();
				}
			}
			catch (IOException ex)
			{
			}
		}

		protected void copyFile(File src, File dst) throws IOException
		{
			// A missing source is not an error: the method returns and no destination file is
			// created.
			if (!src.exists())
				return;
			
			OutputStream os= new BufferedOutputStream(new FileOutputStream(dst));
			InputStream is= new BufferedInputStream(new FileInputStream(src));
			byte[] buf= new byte[1024];
			int len;
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while((len= is.read(buf)) >= 0) 
				os.write(buf, 0, len);
			is.close();
			os.close();
		}
		
		//Copy line by line through the filter, or as plain bytes without one
		protected void copyFile(File src, File dst, LineFilter filter) throws IOException
		{
		            // Lines are rewritten through PrintWriter.println, so they end with the
		            // platform line separator whatever the source used.
		            if (filter!=null){
		            BufferedReader rd= new BufferedReader(new FileReader(src));
		            PrintWriter wr= new PrintWriter (new BufferedWriter(new FileWriter(dst)));
		            String line;
		            while((line= rd.readLine()) != null) {
		            	wr.println(filter.processLine(line));}

		            rd.close();
		            wr.close(); 
		            } 
		            else copyFile(src, dst);
		 }          


		protected File getTempDir()
		{
			// A new File is built on each call, so a changed root path is seen on the next call.
			return new File(FileManagement.eINSTANCE.getRTBRootPath(), "temp");
		}
		protected void writeSxprj(File sxprj) throws IOException
		{
			// $TOOL and $RTBTEMP are written literally; only the work-area entries use the
			// resolved library path, and Dymola_tmp among them is where loadModel looks.
			String LIB= getDymolaLib();
			Printer pr= new Printer(sxprj);
			pr.println(";___________________________________________________________________________________");
			pr.println("; RT-Builder project file");
			pr.println("; Mapping of program libraries onto file directories");
			pr.println(";___________________________________________________________________________________");
			pr.println("Libraries");
			pr.println("");
			pr.println("Libraries=");
			pr.println("+logic=$TOOL/Libraries/logic");
			pr.println("+linear=$TOOL/Libraries/linear");
			pr.println("+nonlinear=$TOOL/Libraries/nonlinear");
			pr.println("+math=$TOOL/Libraries/math");
			pr.println("+gener=$TOOL/Libraries/gener");
			pr.println("+standard=$TOOL/Libraries/standard");
			pr.println("+bitwise_logic=$TOOL/Libraries/bitwise_logic");
			pr.println("+filters=$TOOL/Libraries/filters");
			pr.println("+TimeTools=$TOOL/Libraries/TimeTools");
			pr.println("+EventDrivenSimulator=$TOOL/Libraries/EventDrivenSimulator");
			pr.println("+Stimuli=$TOOL/Libraries/Stimuli");
			pr.println("+Simusild=");
			pr.println("++simulink=$TOOL/Libraries/simusild/simulink");
			pr.println("WorkArea=");
			pr.println("+Dymola=", LIB, "/Dymola");			
			pr.println("+Dymola_tmp=", LIB, "/Dymola_tmp");
			pr.println("+Dymola_Blocks=", LIB, "/Dymola_Blocks");
			pr.println("+Temp=$RTBTEMP");
			pr.println("EndLibraries");
			pr.close();
		}
		protected String getDymolaLib()
		{
			// Turns backslashes into slashes and drops one trailing slash: "libs\RTBuilderLibs\"
			// becomes "libs/RTBuilderLibs".
			return Utils.getPlugletPath("/RTBuilderLibs").replace('\\', '/').replaceFirst("/$", "");
		}
		protected void cleanupDir(File dir)
		{
			if (!dir.isDirectory())
				return;
			for (File f : dir.listFiles())
				f.delete();
		}
		protected String getPath(GMObject inst)
		{
			String s= inst.getInstanciationWay();
			// Drops a marker character that follows a slash: "a/@b/#c/$d" becomes "a/b/c/d".
			s= s.replaceAll("/[@$#]", "/");
			return s;
		}
		private boolean checkModificationDates()
		{
			return true;
		}
	}
	/**
	 * PrintWriter over a buffered FileWriter; each constructor either overwrites or appends, as
	 * its flag says.
	 */
	static class Printer extends PrintWriter
	{
		public Printer(String file) throws IOException
		{
			this(file, false);
		}
		public Printer(String file, boolean append) throws IOException
		{
			super(new BufferedWriter(new FileWriter(file, append)));
		}
		public Printer(File file) throws IOException
		{
			this(file, false);
		}
		public Printer(File file, boolean append) throws IOException
		{
			super(new BufferedWriter(new FileWriter(file, append)));
		}
		/**
		 * Writes each argument with no separator: ("loadModel Dymola_tmp/", "R1", ";") writes
		 * "loadModel Dymola_tmp/R1;". A single String argument resolves to
		 * PrintWriter.print(String) instead.
		 */
		public void print(Object ... objects)
		{
			for (Object o : objects)
				print(o);
		}
		public void println(Object ... objects)
		{
			// The array is passed on as a whole, so the varargs print above runs and not
			// print(Object).
			print(objects);
			println();
		}
		public void close()
		{
			// Flushes the buffered writer before closing it.
			flush();
			super.close();
		}
	}
	
	/**
	 * Copies each line unchanged; subclasses override processLine to rewrite lines, as
	 * generate_code does for signal4.h.
	 */
	public static class LineFilter {public String processLine(String s) {return s;}}

}
