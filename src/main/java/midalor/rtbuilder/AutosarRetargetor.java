/*
 * Regenerates an AUTOSAR runnable's C file from a generated C source. run parses the source, and
 * the init methods collect what init_<symbol> and exec_<symbol> reach into shared maps and Section
 * objects: functions, prototypes, globals, typedefs, macros, struct/union/enum declarations and
 * unresolved system includes. C types in these are rewritten into VAR, CONST, FUNC and pointer
 * macros. AutosarInjector then processes the destination: it swaps each same-named item for the
 * new text and removes that entry, rebuilds memory-section blocks and inserts leftovers after
 * marker comments. The runnable's body becomes RTE glue around exec_<symbol>, and the old file is
 * kept as a .back copy.
 */
package midalor.rtbuilder;

import autosar3x.swcomponent.components.AtomicSoftwareComponentType;
import autosar3x.swcomponent.components.PPortPrototype;
import autosar3x.swcomponent.components.PortPrototype;
import autosar3x.swcomponent.components.RPortPrototype;
import autosar3x.swcomponent.datatype.datatypes.Datatype;
import autosar3x.swcomponent.portinterface.DataElementPrototype;
import autosar3x.swcomponent.portinterface.PortInterface;
import autosar3x.swcomponent.portinterface.SenderReceiverInterface;
import autosar3x.swcomponent.swcinternalbehavior.RunnableEntity;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.DataReadAccess;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.DataReceivePoint;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.DataSendPoint;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.DataWriteAccess;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref.DataReadAccessDataElement;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref.DataReceivePointDataElement;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref.DataSendPointDataElement;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref.DataWriteAccessDataElement;

import com.geensoft.ab.simulink30.gpmodeller.functional_layer.Abstract_Port;
import com.geensoft.ab.simulink30.gpmodeller.functional_layer.FunctionRunnable;
import com.geensoft.ab.simulink30.gpmodeller.functional_layer.InputPort;
import com.geensoft.ab.simulink30.gpmodeller.functional_layer.OutputPort;
import com.geensoft.ab.simulink30.rtw.Util;
import com.geensoft.cdt.transformer.CTransformer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTCastExpression;
import org.eclipse.cdt.core.dom.ast.IASTCompositeTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclarationStatement;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTElaboratedTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTEqualsInitializer;
import org.eclipse.cdt.core.dom.ast.IASTEnumerationSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTIdExpression;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTParameterDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorIncludeStatement;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorMacroDefinition;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorMacroExpansion;
import org.eclipse.cdt.core.dom.ast.IASTProblem;
import org.eclipse.cdt.core.dom.ast.IASTProblemDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTStandardFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTTypeId;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;
import org.eclipse.cdt.core.dom.ast.IBinding;
import org.eclipse.cdt.core.dom.ast.c.ICASTElaboratedTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.c.ICASTTypedefNameSpecifier;

/**
 * The maps and Section fields below are filled by the init methods and emptied by AutosarInjector
 * as it places each entry; each init method clears what it fills before refilling it.
 */
public class AutosarRetargetor
{
	/**
	 * Storage prefix that automacroVarType writes for file-scope static variables, followed by a
	 * space.
	 */
	protected static final String KW_STATIC = "STATIC";
	protected static final String NL = "\n";
	public static final String ioPfx = "io_";  

	protected FunctionRunnable					runnable;
	protected AtomicSoftwareComponentType 		atomic;
	/**
	 * Name of the runnable's C function; the exec_ and init_ names are derived from it, and
	 * isRunnableBody matches the function with exactly this name.
	 */
	protected String							symbol;
	/**
	 * srcFile supplies the code to copy; dstFile is read, backed up and then overwritten.
	 */
	protected File								srcFile, dstFile, dataFile;
	/**
	 * Parser for srcFile, created in run; every init method and the injector read from it, so none
	 * of them can run before run sets it.
	 */
	protected AutosarTransformer 				slk2AutosarTrf;
	/**
	 * Function name to transformed definition; insertion order is discovery order, which is also
	 * the order in which leftovers are emitted after the methods marker.
	 */
	protected Map<String, String> 				globFcns = new LinkedHashMap<String, String>();
	/**
	 * Function name to its one-line prototype ending in ';'.
	 */
	protected Map<String, String> 				globProtos = new LinkedHashMap<String, String>();  
	/**
	 * Keyed by the bracketed include name, e.g. '<math.h>', so processInclude can match it; the
	 * value is the raw directive text.
	 */
	protected Map<String, String> 				usedIncludes = new LinkedHashMap<String, String>();
	/**
	 * Typedef name to its transformed declaration.
	 */
	protected Map<String, String>				globTypedefs = new LinkedHashMap<String,String>();
	/**
	 * Keyed by kind and tag as built by getElaboratedTypeName, e.g. 'struct S'.
	 */
	protected Map<String, String>				elabTypes = new LinkedHashMap<String,String>();
	/**
	 * Macro name to its full #define text.
	 */
	protected Map<String, String>				globMacros = new LinkedHashMap<String,String>();
	
	/**
	 * Only records its inputs; no file is read until run.
	 */
	public AutosarRetargetor(final FunctionRunnable runnable, final File srcFile, final File dstFile)
	{
		this.runnable = runnable;
		this.symbol = runnable.getTargetRunnable().getSymbol();
		this.atomic = runnable.getTargetRunnable().getInternalBehavior().getComponent();
		this.srcFile = srcFile;
		this.dstFile = dstFile;
	}
	
	public void run() throws IOException
	{
		// Parses srcFile; the init methods, which all depend on this parser, run inside
		// getInjectedCode.
		this.slk2AutosarTrf = new AutosarTransformer(srcFile);
		// getInjectedCode reads dstFile through the injector, so it must run before backup renames
		// that file away.
		String codeAfterInjection = getInjectedCode();

		// Renaming frees the path for the new output; if the rename fails, a RuntimeException is
		// thrown and nothing is written.
		backup(dstFile, ".back");
		PrintWriter pr = new PrintWriter(new FileWriter(dstFile));
		pr.print(codeAfterInjection);
		pr.close();
	}
	
	/**
	 * For symbol 'Foo' this gives 'exec_Foo', the function called by the generated runnable body;
	 * its parameters name the port variables.
	 */
	protected String getExecFcnName()
	{
		return "exec_" + symbol;
	}

	/**
	 * For symbol 'Foo' this gives 'init_Foo', which the generated body calls once, on its first
	 * run.
	 */
	protected String getInitFcnName()
	{
		return "init_" + symbol;
	}
	
	/**
	 * Looks the definition up by name in the source parser and transforms it at most once; later
	 * calls return the cached text. A name with no definition throws a RuntimeException before
	 * anything is cached.
	 */
	protected String getTransformedFcn(final String name)
	{
		String result = alreadyTransformedFcns.get(name);
		if (result == null)
		{
			IASTNode fcn = this.slk2AutosarTrf.getFunctions().get(name);
			if (fcn == null)
				error("pas trouvé:" + name);
			alreadyTransformedFcns.put(name, result = this.slk2AutosarTrf.transform(fcn));
		}
		return result;
	}
	
	/**
	 * Cache for getTransformedFcn, keyed by function name.
	 */
	protected Map<String, String> alreadyTransformedFcns = new HashMap<String, String>();  

	protected String getInjectedCode() throws IOException
	{
		// Order matters: initTypeDefs tests globFcns for rt_EnableState, so initAuxiliaryFunctions
		// must run before it.
		initIncludes();
		initGlobalVars();
		initAuxiliaryFunctions();
		initTypeDefs();
		initMacros();
		initElabTypes();

		// The injector consumes the maps and sections filled above while it rewrites the
		// destination.
		final AutosarInjector autosarInjector = new AutosarInjector(dstFile);
		return autosarInjector.getCodeAfterInjection();
	}

	/**
	 * Keeps only those include directives that the source parser could not resolve and whose
	 * single argument starts with '<'. Resolved includes and quoted includes are ignored.
	 */
	protected void initIncludes()
	{
		this.usedIncludes.clear();
		for (IASTProblem pb : this.slk2AutosarTrf.getUnit().getPreprocessorProblems())
		{
			if (pb.getID() == IASTProblem.PREPROCESSOR_INCLUSION_NOT_FOUND)
			{
				String[] args = pb.getArguments(); 
				if (args != null && args.length == 1 && args[0].startsWith("<"))
				{
					// The raw signature is the whole directive, which is re-emitted verbatim.
					this.usedIncludes.put(args[0], pb.getRawSignature());
				}
			}
		}
	}
	
	/**
	 * Collects the typedef declarations the source unit refers to, skipping any whose name equals
	 * a port data-element type, and adds the EnableStates enum when the subsystem enable logic is
	 * present.
	 */
	protected void initTypeDefs()
	{
		globTypedefs.clear();
		Set<String> usedTypes = getTypeUsedByDataElements();
		for (IASTDeclarator typedef : this.slk2AutosarTrf.getTypedefs().values())
		{
			String typedefName = typedef.getName().toString();
			if (typedef.getParent() instanceof IASTSimpleDeclaration)
			{
				// Typedefs named like a sender/receiver data-element type are not copied.
				if (usedTypes.contains(typedefName))
					continue;
				IASTSimpleDeclaration simpleDecl = (IASTSimpleDeclaration) typedef.getParent();
				// getUsedTypedefs holds the declarations of typedef names that appear as a decl
				// specifier somewhere in the unit; unused typedefs are dropped.
				if (slk2AutosarTrf.getUsedTypedefs().contains(simpleDecl))
				{
					// One declaration may declare several typedef names; each of those names then
					// maps to the same transformed text.
					globTypedefs.put(typedefName, slk2AutosarTrf.transform(simpleDecl));
				}
			}
		}
		
		// Add a few predefined types
		if (globFcns.containsKey("rt_EnableState")                     // Subsystem related
		||	slk2AutosarTrf.getUnitCode().contains("= SUBSYS_DISABLED") // Subsystem related
		||	slk2AutosarTrf.getUnitCode().contains("= SUBSYS_ENABLED")) // Subsystem related
		{
			// Written as fixed text under the key 'EnableStates'. processDeclaration replaces an
			// existing typedef of that name in the destination in place; otherwise the enum is
			// inserted after the types marker.
			globTypedefs.put ("EnableStates", 
					join("\n",                                                        
					"typedef enum {                  /* Disabled/enabled modes */",   
					"    SUBSYS_DISABLED = 0,",                                          
					"    SUBSYS_ENABLED = 1,",                                           
					"    SUBSYS_BECOMING_DISABLED = 2,",                                 
					"    SUBSYS_BECOMING_ENABLED  = 3",                                  
					"} EnableStates;"));
		}
	}
	
	/**
	 * Gathers standalone struct, union and enum declarations (those with no declarators) from the
	 * top level of the source unit, keyed like 'struct S'.
	 */
	protected void initElabTypes() 
	{
		elabTypes.clear();
		final Set<String> used = new HashSet<String>();
		// Collect the elaborated types referenced in the unit
		this.slk2AutosarTrf.getUnit().accept(new ASTVisitor()
		{
			{
				// ASTVisitor visits nothing unless these flags are set; the initializer block sets
				// them on the anonymous subclass.
				shouldVisitDeclSpecifiers = true;
				shouldVisitExpressions = true;
				shouldVisitInitializers = true;
			}
			@Override
			public int visit(IASTDeclSpecifier declaration)
			{
				// Only the specifiers of declarations without declarators yield a name; all others
				// return null.
				final String name = getElaboratedTypeName(declaration);
				if (name != null)
					used.add(name);
				
				// The base visit returns PROCESS_CONTINUE, so nested declarations are visited too.
				return super.visit(declaration);
			}
		});
		
		for (final IASTDeclaration decl : this.slk2AutosarTrf.getUnit().getDeclarations())
		{
			if (decl instanceof IASTSimpleDeclaration)
			{
				String type = getElaboratedTypeName(((IASTSimpleDeclaration) decl).getDeclSpecifier());
				if (type != null)
				{
					if (used.contains(type))
					{
						// Keyed the same way processDeclaration looks them up in the destination.
						elabTypes.put(type, slk2AutosarTrf.transform((IASTSimpleDeclaration) decl));
					}
				}
			}
		}
	}
	
	
	/**
	 * Copies the definitions of every macro the source expands, directly or nested inside another
	 * expansion, then adds fallback definitions for rt_MIN, rt_MAX and rt_SATURATE.
	 */
	protected void initMacros()
	{
		globMacros.clear();
		Set<String> usedMacroNames = new HashSet<String>();
		for (IASTPreprocessorMacroExpansion  expansion : this.slk2AutosarTrf.getUnit().getMacroExpansions())
		{
			usedMacroNames.add(expansion.getMacroReference().toString());
			// Nested references catch macros used only inside another macro's expansion, which the
			// outer reference alone would miss.
			for (IASTName name : expansion.getNestedMacroReferences())
			{
				usedMacroNames.add(name.toString());
			}
		}
		for (IASTPreprocessorMacroDefinition def : this.slk2AutosarTrf.getUnit().getMacroDefinitions())
		{
			String name = def.getName().toString();  
			if (usedMacroNames.contains(name))
			{
				String t = def.getRawSignature();
				// Renames casts: '(uint16_T)x' becomes '(UInt16)x' and '(int8_T)' becomes
				// '(SInt8)'. Only casts written exactly as '(name)', with no inner spaces, are
				// matched.
				t = t.replaceAll("\\(uint(\\d+)_T\\)", "(UInt$1)");
				t = t.replaceAll("\\(int(\\d+)_T\\)", "(SInt$1)");
				t = t.replaceAll("\\(boolean_T\\)", "(Boolean)");

				if (name.equals("TRUE") || name.equals("FALSE"))
					; // Don't add 'TRUE' or 'FALSE' !!!!
				else
					globMacros.put(name, t);
			}
		}
		
		// Add some macros
		
		Set<String> called = getCalledMethods().keySet();
		// called holds only names that have a function definition in the source and are reachable
		// from init_ or exec_. A predefined macro is added only when no copied definition already
		// uses the name.
		String key;
		
		key = "rt_MIN";
		if (called.contains(key) && ! globMacros.containsKey(key))
			globMacros.put(key, "#define rt_MIN(a,b) ((a)<=(b)?(a):(b))");
		
		key = "rt_MAX";
		if (called.contains(key) && ! globMacros.containsKey(key))
			globMacros.put(key, "#define rt_MAX(a,b) ((a)>=(b)?(a):(b))"); 
		
		key = "rt_SATURATE";
		if (called.contains(key) && ! globMacros.containsKey(key))
			globMacros.put(key, "#define rt_SATURATE(sig,ll,ul) ( ((sig ) >= (ul)) ? (ul) : (((sig) <= (ll)) ? (ll) : (sig)) )");   
		
	}
	
	/**
	 * Rebuilds the data sections: first two fixed globals, then each file-scope variable of the
	 * source with unspecified or static storage. Extern and other storage classes are skipped.
	 */
	protected void initGlobalVars()
	{
		// The sections are shared with the injector, which empties those it emits; clearing here
		// drops entries left from a previous run.
		for (Section sec : DATA_SECTIONS) sec.clear();
		// The text contains '=', so addGlobalVar files it under SEC_VAR, and '(Boolean,' matches
		// SEC_VAR_BOOLEAN; component 'Comp' gives 'STATIC VAR(Boolean, COMP_VAR) first_time =
		// TRUE;'.
		this.addGlobalVar ("first_time"
							, "STATIC VAR(Boolean, ".concat(atomic.getShortName().toUpperCase()).concat("_VAR) first_time = TRUE;")
							, null);

		// No '=' here, so it goes to the NOINIT group; the type '<symbol>_data' matches no typed
		// pattern, so SEC_VAR_NOINIT_UNSPECIFIED takes it.
		this.addGlobalVar ("SELF_DATA"
							, "STATIC VAR(".concat(symbol).concat("_data, ").concat(atomic.getShortName().toUpperCase()).concat("_VAR_NOINIT) SELF_DATA;")
							, null);

		for (IASTDeclarator declarator : this.slk2AutosarTrf.getGlobalVariables().values())
		{
			// Global variable declarators sit directly under a simple declaration, which carries
			// the shared decl specifier.
			IASTSimpleDeclaration declaration = (IASTSimpleDeclaration) declarator.getParent();

			IASTDeclSpecifier declSpecifier = declaration.getDeclSpecifier();
			if ((declSpecifier.getStorageClass() == IASTDeclSpecifier.sc_unspecified)
			||	(declSpecifier.getStorageClass() == IASTDeclSpecifier.sc_static))
			{
				// Delete static const
				if (declSpecifier.isConst() && ! declarator.getRawSignature().contains("{")) // '{' because may be a struct with const members...
				{
					// A const whose declarator text has no '{' is first turned into '#define NAME
					// (initializer)', which addGlobalVar files under SEC_CONST; 'static const int
					// K = 4;' becomes '#define K (4)'. The cast requires an '=' initializer on the
					// declarator.
					this.addGlobalVar (declarator.getName().toString(), 
							"#define ".concat(declarator.getName().toString()).concat(" (").concat(((IASTEqualsInitializer) declarator.getInitializer()).getInitializerClause().getRawSignature()).concat(")"),declaration);
					{
						// find out if the constant is used by address, i.e. &constvarname for STRUCT type

		            	IBinding binding = declarator.getName().resolveBinding();

		            	// find references to the 'searched binding'
		            	for (IASTName reference : slk2AutosarTrf.getUnit().getReferences(binding))
		            	{
		                	// A reference name's parent is its id expression, and that
		                	// expression's parent is the operator applied to it, e.g. the '&' in
		                	// '&K'.
		                	IASTNode topParent = reference.getParent().getParent();
		                	if (topParent instanceof IASTUnaryExpression)
		                	{
		                		IASTUnaryExpression unary1 = (IASTUnaryExpression)topParent;
		                		// Brackets are unary expressions too: for '&((K))' the walk climbs
		                		// two bracketed levels to reach the '&'.
		                		int operator = unary1.getOperator();

		                		// skip enclosing brackets, e.g. &((constvarname))
		                		while (operator == IASTUnaryExpression.op_bracketedPrimary 
		                		&&  unary1.getParent() instanceof IASTUnaryExpression)
		                		{
		                			unary1 = (IASTUnaryExpression) unary1.getParent();
		                			operator = unary1.getOperator();
		                		}
		                		
		                		// Taking the address needs a real object, so the declaration is
		                		// restored as a variable in place of the macro.
		                		if (operator == IASTUnaryExpression.op_amper)
		                		{
		                			// The macro entry is dropped and the full declaration is added
		                			// under the same name, with the trailing ';' and newline that
		                			// make it a C statement.
		                			remGlobalVar(declarator.getName().toString());
		                			// Need compilable statement : add semicolon
			    					addGlobalVar (declarator.getName().toString()
					    					, slk2AutosarTrf.transform(declSpecifier).concat(declarator.getRawSignature()).concat(";\n") ,declaration);
		                		}
		                		else
		                		{
		                			System.err.println(" -> #define : "+declarator.getRawSignature());
		                			// Any other unary use keeps the macro form: the entry is
		                			// re-added under the same name with a trailing newline, which
		                			// overwrites the earlier one. References under non-unary
		                			// parents leave the first #define entry as it is.
		                			addGlobalVar (declarator.getName().toString()
		                					, "#define "+declarator.getName()+" ("+((IASTEqualsInitializer) declarator.getInitializer()).getInitializerClause().getRawSignature() +")\n" ,  declaration);
		                		}
		                	}
		            	}
					}
					continue; // next loop
				}
				else
				{
					// Non-const variables, and consts whose text has '{', keep their declarator
					// text after the transformed specifier; the section group then depends on
					// whether the text contains '='.
					addGlobalVar (declarator.getName().toString()
							, slk2AutosarTrf.transform(declSpecifier).concat(declarator.getRawSignature()).concat(";") ,declaration);
				}
			}
			else
			{
				// ignore
				continue; // next loop
			}
		}
	}
	
	
	/**
	 * Builds a prototype and a transformed definition for every function reachable from
	 * init_<symbol> and exec_<symbol>, including those two functions themselves.
	 */
	protected void initAuxiliaryFunctions()
	{
		this.globFcns.clear();
		this.globProtos.clear();
		final Map<String, IASTFunctionDefinition> called = getCalledMethods();
	
		// Add all functions and  corresponding prototypes
		for (Map.Entry<String, IASTFunctionDefinition> entry : called.entrySet())
		{
			final String nameFuncDef = entry.getKey();
			final IASTFunctionDefinition funcDef = entry.getValue();
			// The prototype is the transformed specifier and the transformed declarator, joined by
			// a space and closed with ';'.
			globProtos.put(nameFuncDef, slk2AutosarTrf.transform(funcDef.getDeclSpecifier()).concat(" ")
											.concat(slk2AutosarTrf.transform(funcDef.getDeclarator())).concat(";"));
			globFcns.put(nameFuncDef, getTransformedFcn(nameFuncDef));
		}

		// Add a few predefined functions 
		if (called.containsKey("rt_EnableState")) // Subsystem related
		{
			// When the source defines and reaches rt_EnableState, its transformed text is
			// overwritten by this fixed version; for component 'Comp' the memory class is
			// 'COMP_CODE'.
			String section = this.atomic.getShortName().toUpperCase().concat("_CODE");
			this.globProtos.put("rt_EnableState", "STATIC FUNC(EnableStates, ".concat(section).concat(") rt_EnableState(VAR(Boolean, AUTOMATIC) enableTest, VAR(EnableStates, AUTOMATIC) prevEnableState);"));
			// join puts '\n' between items, so the empty strings become blank lines inside the
			// body.
			this.globFcns.put("rt_EnableState", join("\n"
					, "STATIC FUNC(EnableStates, ".concat(section).concat(") rt_EnableState(VAR(Boolean, AUTOMATIC) enableTest, VAR(EnableStates, AUTOMATIC) prevEnableState)")
					, "{"
					, "    EnableStates enableState = (enableTest) ? SUBSYS_ENABLED : SUBSYS_DISABLED;"
					, ""
					, "    if (enableState == SUBSYS_ENABLED) {"
					, "        if (prevEnableState == SUBSYS_DISABLED) {"
					, "            return SUBSYS_BECOMING_ENABLED;"
					, "       }"
					, "    } else {"
					, "        if (prevEnableState == SUBSYS_ENABLED) {"
					, "            return SUBSYS_BECOMING_DISABLED;"
					, "        }"
					, "    }"
					, ""
					, "    return enableState;"
					, "}"));
		}
	}

	
	/**
	 * init_ is walked before exec_, so the map lists init_<symbol> and the functions it reaches,
	 * then exec_<symbol> and only the functions not already seen.
	 */
	protected Map<String, IASTFunctionDefinition> getCalledMethods()
	{
		final Map<String, IASTFunctionDefinition> called = new LinkedHashMap<String, IASTFunctionDefinition>();
		collectCalledFunctions(getInitFcnName(), called);
		collectCalledFunctions(getExecFcnName(), called);
		return called;
	}

	/**
	 * Depth-first walk over the source's call graph. A name with no definition in the source ends
	 * the walk there, and the containsKey check stops recursion on recursive or shared callees.
	 */
	protected void collectCalledFunctions(final String fromFcn, final Map<String, IASTFunctionDefinition> called)
	{
		final IASTFunctionDefinition fcnDef = (IASTFunctionDefinition) slk2AutosarTrf.getFunctions().get(fromFcn);
		if (fcnDef == null || called.containsKey(fromFcn))
			return;
		
		// The function is recorded before recursing, so in a cycle where f calls g and g calls f,
		// the walk returns at f's second visit.
		called.put(fromFcn, fcnDef);
		
		for (String call : slk2AutosarTrf.getCalledFunctions(fcnDef.getBody()))
		{
			collectCalledFunctions(call, called);
		}
	}
	/**
	 * A separator goes in only after something has been appended: join(",", "a", "", "b") gives
	 * "a,,b", while join(",", "", "x") gives "x" because nothing precedes it.
	 */
	protected String join(final String sep, final String... args)
	{
		final StringBuilder sb = new StringBuilder();
		for (String s : args)
		{
			sb.append(sb.length() > 0 ? sep : "").append(s);
		}
		
		return sb.toString();
	}
	/**
	 * Renames file to its absolute path plus ext, so '/w/Comp.c' with '.back' becomes
	 * '/w/Comp.c.back'. An existing backup is deleted first, since File.renameTo may fail when the
	 * target exists. Either failure throws a RuntimeException and leaves file in place.
	 */
	protected File backup(final File file, final String ext)
	{
		File backup = new File(file.getAbsoluteFile() + ext);
		if (backup.exists() && ! backup.delete())
			error("delete " + backup + " failed");
		
		if ( ! file.renameTo(backup))
			error("Cannot rename " + file + " to " + backup);
		
		return backup;
	}


	/**
	 * Always throws; the generic return type lets callers write 'return error(...)' in a method of
	 * any return type.
	 */
	static <E> E error(final String message)
	{
		throw new RuntimeException(message);
	}
	
	/**
	 * Collects the short names of the types of all sender/receiver data elements of the component's ports.
	 */
	protected HashSet <String> getTypeUsedByDataElements()
	{
		final List<PortPrototype> lpp = this.atomic.getPorts();
		final HashSet<String> ldatatype= new HashSet <String> ();
		
		// Both provided and required ports are scanned; a port with a non sender/receiver
		// interface adds nothing.
		for (final PortPrototype portPrototype: lpp)
		{
			if (portPrototype instanceof PPortPrototype)
			{
				PPortPrototype ppp = (PPortPrototype) portPrototype;

				PortInterface pi = ppp.getProvidedInterface();
				if (pi instanceof SenderReceiverInterface)
				{
					SenderReceiverInterface sri = (SenderReceiverInterface) pi;
					List<DataElementPrototype> ldep = sri.getDataElements();
					for (DataElementPrototype dep: ldep)
					{
						// Elements without a type are skipped; only short names are stored, so
						// types with the same short name count as one.
						if ( dep.getType() != null)
							ldatatype.add( dep.getType().getShortName());
					}
				}
			}
			if (portPrototype instanceof RPortPrototype)
			{
				RPortPrototype rpp = (RPortPrototype) portPrototype;

				PortInterface pi = rpp.getRequiredInterface();
				if (pi instanceof SenderReceiverInterface)
				{
					SenderReceiverInterface sri = (SenderReceiverInterface) pi;
					List<DataElementPrototype> ldep = sri.getDataElements();
					for (DataElementPrototype dep: ldep)
					{
						if ( dep.getType() != null)
							ldatatype.add( dep.getType().getShortName());
					}
				}
			}
		}
		return ldatatype;
	}

	/**
	 * Returns 'struct S', 'union U' or 'enum E' for a specifier that declares a type on its own,
	 * as in 'struct S { int m; };' or 'struct S;'. With any declarator, as in 'struct S s;' or
	 * 'typedef struct S {...} T;', or when the parent is not a simple declaration, it returns
	 * null; other specifier kinds also give null.
	 */
	protected String getElaboratedTypeName(IASTDeclSpecifier declSpecifier)
	{
		if (! (declSpecifier.getParent() instanceof IASTSimpleDeclaration) 
		||	(((IASTSimpleDeclaration) declSpecifier.getParent()).getDeclarators().length > 0))
		{
			return null;
		}
		
		String type = null;
		if (declSpecifier instanceof IASTCompositeTypeSpecifier)
		{
			// e.g. : struct MyStruct   { int m; };
			IASTCompositeTypeSpecifier compositeTypeSpecifier = (IASTCompositeTypeSpecifier) declSpecifier;
			// Any composite key other than struct is written as 'union '.
			String kind = compositeTypeSpecifier.getKey() == IASTCompositeTypeSpecifier.k_struct ? "struct " : "union ";
			type = kind + compositeTypeSpecifier.getName();
		}
		else if (declSpecifier instanceof IASTEnumerationSpecifier)
		{
			// e.g. : enum MyStruct  {. . . };
			type = "enum " + ((IASTEnumerationSpecifier) declSpecifier).getName();
		}
		else if (declSpecifier instanceof IASTElaboratedTypeSpecifier)
		{
			// e.g. : struct MyStruct  ;
			IASTElaboratedTypeSpecifier elabTypeSpecifier = (IASTElaboratedTypeSpecifier) declSpecifier;
			String name = elabTypeSpecifier.getName().toString();
			// Kinds other than enum and struct are written as 'union '.
			String kind = elabTypeSpecifier.getKind() == IASTElaboratedTypeSpecifier.k_enum
							   ? "enum "
							   : elabTypeSpecifier.getKind() == IASTElaboratedTypeSpecifier.k_struct
							     ? "struct "
							     : "union "
							   ;
			
			type = kind + name;
		}
		return type;
		
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	////
	//// Access decisions
	////
	
	protected boolean isInput (Abstract_Port p) {return p instanceof InputPort;}
	protected boolean isOutput(Abstract_Port p) {return p instanceof OutputPort;}
	/**
	 * An IRV target marks the port as an inter-runnable variable rather than a data element.
	 */
	protected boolean isIRV(Abstract_Port p)
	{
		if (p.getTargetIRV() != null)
			return true;
		else
			return false;
	}
	/**
	 * True when any target data element is flagged as queued; a null flag counts as not queued,
	 * and a port with no elements is not queued.
	 */
	protected boolean isQueued(Abstract_Port p)
	{
		for (DataElementPrototype de : p.getTargetDataElements())
			if (Boolean.TRUE.equals(de.getIsQueued()))
				return true;
		return false;
	}
	/**
	 * For IRVs the communication approach value decides, with 0 meaning implicit. Otherwise the
	 * result is true when the runnable has a data read or write access whose data element is among
	 * the port's targets.
	 */
	protected boolean isImplicit(Abstract_Port p)
	{
		if (p.getTargetIRV() != null)
		{
			// 0: implicit communication
			if (p.getTargetIRV().getCommunicationApproach().getValue() == 0)
				return true;
			else
				return false;
		}
		else
		{
			RunnableEntity r = runnable.getTargetRunnable();

			for (DataReadAccess dra: r.getDataReadAccess())
				if (p.getTargetDataElements().contains(dra.getDataElement()))
					return true;

			for (DataWriteAccess dwa: r.getDataWriteAccess())
				if (p.getTargetDataElements().contains(dwa.getDataElement()))
					return true;

			return false;
		}
	}
	/**
	 * Counterpart of isImplicit: IRVs with approach value 1, or data elements reached through the
	 * runnable's receive or send points. A port can be neither.
	 */
	protected boolean isExplicit(Abstract_Port p)
	{
		if (p.getTargetIRV() != null)
		{
			// 1: explicit communication
			if (p.getTargetIRV().getCommunicationApproach().getValue() == 1)
				return true;
			else
				return false;
		}
		else
		{
			RunnableEntity r = runnable.getTargetRunnable();
			
			for (DataReceivePoint dra: r.getDataReceivePoints())
				if (p.getTargetDataElements().contains(dra.getDataElement()))
					return true;

			for (DataSendPoint dwa: r.getDataSendPoints())
				if (p.getTargetDataElements().contains(dwa.getDataElement()))
					return true;

			return false;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	////
	//// RTE access functions
	////
	
	protected String getRteRead(Abstract_Port p, String dst)
	{
		// Builds the C expression that reads port p; dst names the local variable. Candidates are
		// tried in the order IRV, data read access, data receive point, and the first match wins.
		// For runnable 'Run', port 'In' and element 'Speed' this gives 'Rte_IRead_Run_In_Speed()',
		// 'Rte_Read_In_Speed(&dst)' or 'Rte_Receive_In_Speed(&dst)'. Ports that are explicit but
		// not inputs throw.
		if (! isInput(p) && isExplicit(p))
			error("Getting read code of an output port \"".concat(p.toString()).concat("\" in runnable \"").concat(symbol).concat("\"."));
		
		if (isIRV(p))
		{
			final boolean implicit = isImplicit(p);
			final String read = implicit ? "IRead" : "Read";
			// Implicit IRV reads return the value, while explicit ones write through '&dst'. The
			// caller relies on that '&' to choose between an assignment and a plain call.
			final String args = implicit ?  "()":  "(&".concat(dst).concat(")");
			final String ruName = runnable.getTargetRunnable().getShortName();
			final String deName = p.getTargetIRV().getShortName();

			return "Rte_Irv".concat(read).concat("_").concat(ruName).concat("_").concat(deName).concat(args);
		}

		for (final DataReadAccess dra : runnable.getTargetRunnable().getDataReadAccess())
		{
			DataReadAccessDataElement dataElement = dra.getDataElement();
			if (p.getTargetDataElements().contains(dataElement.getDataElementPrototype()))
			{
				final String ruName = runnable.getTargetRunnable().getShortName();
				final String prName = dataElement.getRPortPrototype().getShortName();
				final String deName = dataElement.getDataElementPrototype().getShortName();

				return "Rte_IRead_"
						.concat(ruName)
						.concat("_")
						.concat(prName)
						.concat("_")
						.concat(deName)
						.concat("()");
			}
		}
		
		for (final DataReceivePoint drp : runnable.getTargetRunnable().getDataReceivePoints())
		{
			DataReceivePointDataElement dataElement = drp.getDataElement();
			if (p.getTargetDataElements().contains(dataElement.getDataElementPrototype()))
			{
				// Queued elements use Receive; all others use Read.
				final String read = isQueued(p) ? "Receive" : "Read";
				final String prName = dataElement.getRPortPrototype().getShortName();
				final String deName = dataElement.getDataElementPrototype().getShortName();

				return "Rte_".concat(read).concat("_")
						.concat(prName)
						.concat("_")
						.concat(deName)
						.concat("(&").concat(dst).concat(")");
			}
		}
		
		// A port with no matching access throws; the return only satisfies the compiler.
		return error("Unimplemented rte read method for: ".concat(p.toString()));
	}

	/**
	 * Unlike reads, every matching access adds a call, so one output can yield an IRV write,
	 * several Rte_IWrite calls and several Write or Send calls. For source 'y', runnable 'Run',
	 * port 'Out' and element 'Speed', a write access gives 'Rte_IWrite_Run_Out_Speed(y)'. Input
	 * ports, and outputs with no match, throw.
	 */
	protected Collection<String> getRteWrite(Abstract_Port p, String src)
	{
		if (! isOutput(p))
			return error("Getting write code of an input port: ".concat(p.toString()));
		
		String arg = "(".concat(src).concat(")");
		Collection<String> ret = new ArrayList<String>();
		if (isIRV(p))
		{
			final String write = isImplicit(p) ? "IWrite" : "Write";
			final String ruName = runnable.getTargetRunnable().getShortName();
			final String ivName = p.getTargetIRV().getShortName();

			ret.add("Rte_Irv".concat(write).concat("_").concat(ruName).concat("_").concat(ivName).concat(arg));
		}

		for (final DataWriteAccess dwa : runnable.getTargetRunnable().getDataWriteAccess())
		{
			DataWriteAccessDataElement dataElement = dwa.getDataElement();
			if (p.getTargetDataElements().contains(dataElement.getDataElementPrototype()))
			{
				final String ruName = runnable.getTargetRunnable().getShortName();
				final String prName = dataElement.getPPortPrototype().getShortName();
				final String deName = dataElement.getDataElementPrototype().getShortName();

				ret.add("Rte_IWrite_"
						.concat(ruName)
						.concat("_")
						.concat(prName)
						.concat("_")
						.concat(deName)
						.concat(arg));
			}
		}

		for (final DataSendPoint dsp : runnable.getTargetRunnable().getDataSendPoints())
		{
			DataSendPointDataElement dataElement = dsp.getDataElement();
			if (p.getTargetDataElements().contains(dataElement.getDataElementPrototype()))
			{
				final String write = isQueued(p) ? "Send" : "Write";
				final String prName = dataElement.getPPortPrototype().getShortName();
				final String deName = dataElement.getDataElementPrototype().getShortName();

				ret.add("Rte_".concat(write).concat("_")
						.concat(prName)
						.concat("_")
						.concat(deName)
						.concat(arg));
			}
		}
		
		if (ret.isEmpty())
			error("Unimplemented rte write method for: ".concat(p.toString()));
		return ret;
	}

	/**
	 * Parser and rewriter for the source file. Its rewrite turns C types in function signatures,
	 * casts and variable declarations into AUTOSAR macro forms, and true/false into TRUE/FALSE;
	 * every other node goes to CTransformer's rewrite.
	 */
	protected final class AutosarTransformer extends CTransformer
	{
		/**
		 * Filled on the first getUsedTypedefs call; null means it has not been computed yet.
		 */
		private Set<IASTSimpleDeclaration> usedTypedefs = null;
		/**
		 * Names already recorded for each statement, consulted through notAlreadyWrapped.
		 */
		protected Map<IASTStatement, Set<String>> alreadyWrapped =
				new HashMap<IASTStatement, Set<String>>(); 

		private AutosarTransformer(final File srcCode)
		{
			super(srcCode);
		}

		@Override
		public String transform(final IASTNode node)
		{
			return super.transform(node);
		}
		
		
		/**
		 * Visits every decl specifier in the unit and records the declaration of each typedef name
		 * used; the set is computed once and then reused.
		 */
		public Collection<IASTSimpleDeclaration> getUsedTypedefs()
		{
			if (usedTypedefs == null)
			{
				usedTypedefs = new HashSet<IASTSimpleDeclaration>();
				this.getUnit().accept(new ASTVisitor()
				{
					{
						shouldVisitDeclSpecifiers = true;
						shouldVisitExpressions = true;
						shouldVisitInitializers = true;
					}
					@Override
					public int visit(IASTDeclSpecifier declaration)
					{
						if (declaration instanceof ICASTTypedefNameSpecifier)
						{
							String name = ((ICASTTypedefNameSpecifier) declaration).getName().toString();
							IASTDeclarator typedef = getTypedefs().get(name);
							// Names missing from getTypedefs are ignored.
							if (typedef != null && typedef.getParent() instanceof IASTSimpleDeclaration)
								usedTypedefs.add((IASTSimpleDeclaration) typedef.getParent()); 
						}
						return super.visit(declaration);
					}
				});
			}
			return usedTypedefs;
		}


		
		/**
		 * The checks run in a fixed order and the first match wins: function return types, named
		 * parameters, cast types, variable and member specifiers with source text, then the
		 * identifiers true and false.
		 */
		@Override
		public String rewrite(final IASTNode current)
		{
			final IASTNode parent = current.getParent();
			
			if (current instanceof IASTDeclSpecifier &&  parent instanceof IASTFunctionDefinition)
				return automacroReturnType((IASTDeclSpecifier)current);

			if (current instanceof IASTParameterDeclaration && parent instanceof IASTStandardFunctionDeclarator)
				return automacroArgumentType((IASTParameterDeclaration)current);

			if (current instanceof IASTTypeId && parent instanceof IASTCastExpression)
				return automacroCastType(current);

			if (current instanceof IASTDeclSpecifier &&  parent instanceof IASTSimpleDeclaration)
			{
				// Specifiers with empty source text are left to the default rewrite.
				if (current.getRawSignature().length() > 0)
					return automacroVarType((IASTDeclSpecifier)current);
			}
			
			if (current instanceof IASTIdExpression)
			{
				String name = ((IASTIdExpression) current).getName().toString();
				// Only identifier expressions are rewritten, so 'true' inside a string or comment
				// is left untouched.
				if ("true".equals(name))
					return "TRUE";
				if ("false".equals(name))
					return "FALSE";
			}
			
			return super.rewrite(current);
		}

		protected void nothing() {}

		/**
		 * Returns true the first time a name is recorded for stm and false after that; the set for
		 * stm is created on first use.
		 */
		protected boolean notAlreadyWrapped(IASTStatement stm, String name)
		{
			Set<String> set = alreadyWrapped.get(stm);
			if (set == null)
				alreadyWrapped.put(stm, set = new HashSet<String>());
			return set.add(name);
		}

		/**
		 * Picks the memory class from where the declaration sits. A declaration statement inside a
		 * function body gives AUTOMATIC, a struct or union member gets only its mapped type, and
		 * anything else, at file scope, has its class computed.
		 */
		private String automacroVarType(final IASTDeclSpecifier declSpecifier)
		{
			IASTNode parent = declSpecifier.getParent();
			IASTNode topParent = parent.getParent();

			if (topParent instanceof IASTDeclarationStatement)
				// Stack variable
				return automacroVarType(declSpecifier, "AUTOMATIC"); 

			if (topParent instanceof IASTCompositeTypeSpecifier)
			{
				return automacroVarTypeStruct (declSpecifier);
			}
			
			// e.g. static, global variable
			return automacroVarType(declSpecifier, null); 
		}

		/**
		 * Members get just the mapped type name, e.g. 'UInt8' for 'unsigned char m;', with no VAR
		 * macro or memory class.
		 */
		private String automacroVarTypeStruct(final IASTDeclSpecifier declSpecifier)
		{
			// struct members only get their AUTOSAR type
			return getAutosarType(declSpecifier);
		}

		/**
		 * Builds 'PREFIX KIND(type,MEMCLASS) '. Inside a function, 'int i;' gives
		 * 'VAR(SInt32,AUTOMATIC) '. At file scope with component 'Comp', 'static const unsigned
		 * short t = 5;' gives 'STATIC CONST(UInt16,COMP_CONST) ', and 'int x;' gives 'STATIC
		 * VAR(SInt32,COMP_VAR_NOINIT) '.
		 */
		private String automacroVarType(final IASTDeclSpecifier declSpecifier, String MEMCLASS)
		{
			String PREFIX = "AUTOMATIC";
			String KIND;
			
			// Only the stack case gets no prefix; file-scope declarations start as 'STATIC ' even
			// without the static keyword.
			if (PREFIX.equals(MEMCLASS))
				PREFIX = "";
			else
				PREFIX = "STATIC ";
			
			KIND = declSpecifier.isConst() ? "CONST" : "VAR";
			if (MEMCLASS == null)
			{
				// e.g. static, global variable
				boolean init = false;
				// The class is the upper-cased component name plus KIND, e.g. 'COMP_VAR' or
				// 'COMP_CONST'.
				MEMCLASS = atomic.getShortName().toUpperCase().concat("_").concat(KIND);
				if (declSpecifier.getParent() instanceof IASTSimpleDeclaration)
				{
					// One initialized declarator is enough: in 'int a = 1, b;' the shared
					// specifier gets the initialized class for both names.
					for (IASTDeclarator declarator : ((IASTSimpleDeclaration) declSpecifier.getParent()).getDeclarators())
					{
						if (declarator.getInitializer() != null)
						{
							init = true;
							break;
						}
					}
				}
				if (! init)
				{
					MEMCLASS = MEMCLASS + "_NOINIT";
				}
			}
			
			// Typedef names are resolved to their base type, so a typedef of 'unsigned char'
			// yields 'UInt8'; null means there is no mapping.
			String type = getAutosarType(declSpecifier);

			
			if (type == null)
			{
				// Unmapped typedef names, such as typedefs of structs, keep their own name as the
				// type.
				if (declSpecifier instanceof ICASTTypedefNameSpecifier)
				{
					type = ((ICASTTypedefNameSpecifier) declSpecifier).getName().toString();
				}
				else
				{
					// Struct, union and enum specifiers are left unchanged; any other unmapped
					// specifier throws, giving the declaration's source.
					if (declSpecifier instanceof ICASTElaboratedTypeSpecifier)
					{
						return NO_CHANGE;
					}
					else if (declSpecifier instanceof IASTCompositeTypeSpecifier)
					{
						return NO_CHANGE;
					}
					else
						return error("Unknown type : " + declSpecifier.getParent().getRawSignature());
				}
				
			}
			// default sits between the labels, but Java still matches sc_unspecified, sc_static
			// and sc_typedef by value, so only other storage classes reach it. auto, extern,
			// register and those other classes leave the specifier unchanged.
			switch (declSpecifier.getStorageClass())
			{
			case IASTDeclSpecifier.sc_auto:
				return NO_CHANGE;

			case IASTDeclSpecifier.sc_extern:
				return NO_CHANGE;

			case IASTDeclSpecifier.sc_register:
				return NO_CHANGE;

			default:
				return NO_CHANGE;
			
			case IASTDeclSpecifier.sc_unspecified:
				// volatile or inline on a plain or static variable throws rather than being
				// converted.
				if (declSpecifier.isInline() || declSpecifier.isVolatile())
					return error("var type volatile or inline");
				break;

			case IASTDeclSpecifier.sc_static:
				PREFIX = KW_STATIC + ' ';
				if (declSpecifier.isInline() || declSpecifier.isVolatile())
					return error("var type volatile or inline");
				break;

			// Typedef declarations become e.g. 'typedef VAR(UInt8,TYPEDEF) ' for 'typedef unsigned
			// char u8;', which discards the memory class computed above.
			case IASTDeclSpecifier.sc_typedef:
				PREFIX = "typedef ";
				MEMCLASS = "TYPEDEF";
				break;
			}

			return PREFIX + KIND + "(" + type + "," + MEMCLASS + ") ";
		}

		/**
		 * Maps the cast's type, so '(unsigned char)x' gives 'UInt8'. An abstract declarator
		 * written exactly as '*' appends ' *', as in '(int *)p' giving 'SInt32 *'.
		 */
		private String automacroCastType(final IASTNode current)
		{
			final IASTTypeId typeId = (IASTTypeId) current;
			if (typeId.getAbstractDeclarator().getRawSignature().equals("*"))
			{
				return getAutosarType(typeId.getDeclSpecifier()) + " *";
			}

			return getAutosarType(typeId.getDeclSpecifier()) ;
		}

		private String automacroArgumentType(final IASTParameterDeclaration param)
		{
			// Parameters with an empty name, such as the 'void' in 'f(void)', stay as written.
			if (param.getDeclarator().getName().toString().isEmpty())
				return NO_CHANGE;

			// Mapped types use the base AUTOSAR type. 'int x' gives 'VAR(SInt32, AUTOMATIC) x',
			// 'const double *u' gives 'P2CONST(Double , AUTOMATIC , AUTOMATIC) u', and a non-const
			// pointer gives P2VAR. Any pointer depth takes the pointer form.
			if (getAutosarType(param.getDeclSpecifier()) != null)
			{
				if (param.getDeclarator().getPointerOperators().length == 0)
					return "VAR(".concat(getAutosarType(param.getDeclSpecifier())).concat(", AUTOMATIC) ").concat(param.getDeclarator().getName().toString());
				return param.getDeclSpecifier().isConst() ?
					"P2CONST(".concat(getAutosarType(param.getDeclSpecifier())).concat(" , AUTOMATIC , AUTOMATIC) ").concat(param.getDeclarator().getName().toString()):
					"P2VAR(".concat(getAutosarType(param.getDeclSpecifier())).concat(" , AUTOMATIC , AUTOMATIC) ").concat(param.getDeclarator().getName().toString());
			}
			// Otherwise the specifier must be a typedef name, whose own name is kept, so 'S_T *p'
			// gives 'P2VAR(S_T, AUTOMATIC , AUTOMATIC) p'; other specifier kinds fail this cast.
			ICASTTypedefNameSpecifier typeDef = (ICASTTypedefNameSpecifier) param.getDeclSpecifier();
			IASTName typeName = typeDef.getName();
			if (param.getDeclarator().getPointerOperators().length == 0)
			{
				return "VAR(".concat(typeName.toString()).concat(", AUTOMATIC) ").concat(param.getDeclarator().getName().toString());
			}

			return param.getDeclSpecifier().isConst() ?
					"P2CONST(".concat(typeName.toString()).concat(", AUTOMATIC , AUTOMATIC) ").concat(param.getDeclarator().getName().toString()) :
					"P2VAR(".concat(typeName.toString()).concat(", AUTOMATIC , AUTOMATIC) ").concat(param.getDeclarator().getName().toString());
		}


		/**
		 * Every function gets 'STATIC FUNC(type, COMP_CODE) ' for component 'Comp', whatever its
		 * storage class, so 'int f(...)' gives 'STATIC FUNC(SInt32, COMP_CODE) '. Unmapped return
		 * types must be typedef names, which are kept by name.
		 */
		private String automacroReturnType(final IASTDeclSpecifier fr)
		{
			if (getAutosarType(fr) != null)
			{
				if (fr.getStorageClass() == IASTDeclSpecifier.sc_static)
					return "STATIC FUNC(".concat(getAutosarType(fr)).concat(", ").concat(atomic.getShortName().toUpperCase()).concat("_CODE) ");
				return "STATIC FUNC(".concat(getAutosarType(fr)).concat(", ").concat(atomic.getShortName().toUpperCase()).concat("_CODE) ");

			}
			ICASTTypedefNameSpecifier typeDef = (ICASTTypedefNameSpecifier) fr;
			IASTName typeName = typeDef.getName();

			if (fr.getStorageClass() == IASTDeclSpecifier.sc_static)
				return "STATIC FUNC(".concat(typeName.toString()).concat(", ").concat(atomic.getShortName().toUpperCase()).concat("_CODE) ");
			return "STATIC FUNC(".concat(typeName.toString()).concat(", ").concat(atomic.getShortName().toUpperCase()).concat("_CODE) ");
		}

		/**
		 * Follows typedef chains down to a simple specifier: with 'typedef unsigned char A;
		 * typedef A B;', B maps to 'UInt8'. 'boolean' with no typedef in the unit maps to
		 * 'Boolean'; struct, union and enum specifiers and unresolved typedef names give null.
		 */
		public String getAutosarType(final IASTDeclSpecifier specifier)
		{
			if (specifier instanceof IASTSimpleDeclSpecifier)
				return getAutosarType((IASTSimpleDeclSpecifier)specifier);
			if (specifier instanceof ICASTTypedefNameSpecifier)
			{
				ICASTTypedefNameSpecifier defType = (ICASTTypedefNameSpecifier) specifier;
				String name = defType.getName().toString();
				IASTDeclarator declarator = getTypedefs().get(name);
				if (declarator == null && "boolean".equals(name))
					return "Boolean";
				if (declarator != null && declarator.getParent() instanceof IASTSimpleDeclaration)
				{
					return getAutosarType(((IASTSimpleDeclaration) declarator.getParent()).getDeclSpecifier());
				}
			}
			return null;
		}

		/**
		 * int and an unspecified base, as in 'unsigned x' or 'short s', share one mapping: short
		 * gives the 16-bit names, while long and plain give the 32-bit names. Plain char maps as
		 * signed, and other base kinds give null.
		 */
		protected String getAutosarType(final IASTSimpleDeclSpecifier spec)
		{
			switch (spec.getType())
			{
			case IASTSimpleDeclSpecifier.t_float:
				return "Float";
			
			case IASTSimpleDeclSpecifier.t_double:
				return "Double";
			
			case IASTSimpleDeclSpecifier.t_void:
				return "void";
			
			case IASTSimpleDeclSpecifier.t_char:
				return spec.isUnsigned() ? "UInt8" : "SInt8";

			case IASTSimpleDeclSpecifier.t_int:
			case IASTSimpleDeclSpecifier.t_unspecified:
				if (spec.isShort())
					return spec.isUnsigned() ? "UInt16" : "SInt16";
				if (spec.isLong())
					return spec.isUnsigned() ? "UInt32" : "SInt32";
				return spec.isUnsigned() ? "UInt32" : "SInt32";
			
			default:
				return null;
			}
		}
	} // AutosarTransformer

	/////////////////////////////////////////////////////////////////////////////////////////////
	////
	//// Append static methods & data to .C
	////

	private final class AutosarInjector extends CTransformer
	{
		private static final String NL = "\n";
		/**
		 * Marker comments the destination must contain; addTypesAndData inserts the collected
		 * items on the lines right after each marker.
		 */
		private static final String ADD_YOUR_METHODS_HERE    = "/* Add your Methods here */";
		private static final String ADD_YOUR_PROTOTYPES_HERE = "/* Add your prototypes here */";
		private static final String ADD_YOUR_DATA_HERE       = "/* Add your data here */";
		private static final String ADD_YOUR_TYPES_HERE      = "/* Add your types here */";
		private static final String ADD_YOUR_INCLUDES_HERE   = "/* Add your includes here */";

		/**
		 * Works on the destination file f; rewrite consumes entries from the shared maps as it
		 * finds matching items.
		 */
		private AutosarInjector(final File f)
		{
			super(f);
		}
		
		/**
		 * The steps run in this order. transform applies rewrite, which consumes entries for items
		 * already present. addTimeStamp replaces any old header. replaceSections rewrites existing
		 * section blocks in place and empties those sections. addTypesAndData inserts whatever
		 * remains after the markers, so a consumed entry is not written again.
		 */
		public String getCodeAfterInjection()
		{
			String transformedCode = transform(this.getUnit());
			transformedCode = addTimeStamp(transformedCode);
			transformedCode = replaceSections(transformedCode);
			transformedCode = addTypesAndData(transformedCode);
			
			return transformedCode;
		}
		
		/**
		 * Puts a fresh header at the top and drops any old one found in the code. State 0 copies
		 * lines until one starts with the header's first line. State 1 skips lines up to the
		 * closing line. States 2 and 3 drop that closing line and the line after it, and state 4
		 * copies the rest. With no old header, every line is kept.
		 */
		protected String  addTimeStamp(String code)
		{
			// Index ts.length - 3 is the closing line; the two trailing NL entries leave one blank
			// line after the header.
			String[] ts = new String[]
			{
				"/************************* Automatically patched code **************************",
				 NL,
				" * Source : ", slk2AutosarTrf.getFilename(),
				 NL ,
				" * User   : ", System.getProperty("user.name"),
				 NL ,
				" * Date   : ", new Date().toString(),
				 NL ,
				" *******************************************************************************/", NL, NL
			};

			BufferedReader rd = new BufferedReader(new StringReader(code));
			StringBuilder sb = new StringBuilder();
			for (String s : ts)
				sb.append(s);
			
			// If the closing line never appears, everything after the old header's first line is
			// dropped.
			int state = 0;
			try
			{
				String line = null;
				while ((line = rd.readLine()) != null)
				{
					switch (state)
					{
					case 0:
						if (line.startsWith(ts[0]))
							state = 1;
						break;
					case 1:
						if (line.equals(ts[ts.length - 3]))
							state = 2;
						break;
					case 2:
						state = 3;
						break;
					case 3:
						state = 4;
						break;
					}
					switch (state)
					{
					case 0: case 4:
						sb.append(line).append(NL);
						break;
					}
				}
				
			}
			catch (IOException e)
			{
				Util.error(e);
			}
			
			return sb.toString();
		}

		/**
		 * Each marker line is kept and its items follow on the next lines. Each map or section is
		 * cleared once written, so a repeated marker adds nothing. Missing markers are reported
		 * after the whole pass.
		 */
		protected String addTypesAndData(String code)
		{
			boolean includeDone  = false;
			boolean dataDone     = false;
			boolean typedefsDone = false;
			boolean protosDone   = false;
			boolean methodsDone  = false;
			BufferedReader rd = new BufferedReader(new StringReader(code));
			StringBuilder sb = new StringBuilder();
			try
			{
				String line = null;
				while ((line = rd.readLine()) != null)
				{
					sb.append(line).append(NL);
					
					// Only includes that processInclude did not match remain here.
					if (line.contains(ADD_YOUR_INCLUDES_HERE))
					{
						includeDone = true;
						for (String v : usedIncludes.values())
						{
							sb.append(v).append(NL);
						}
						usedIncludes.clear();
					}
					if (line.contains(ADD_YOUR_DATA_HERE))
					{
						dataDone = true;
						// Macros come before the section blocks, separated from them by a blank
						// line.
						if ( ! globMacros.isEmpty())
						{
							for (String v : globMacros.values())
								sb.append(v).append(NL);
							globMacros.clear();
							sb.append(NL);
						}
						boolean first = true;
						// Only sections that replaceSections did not find in the file are still
						// non-empty; they are written in DATA_SECTIONS order with blank lines
						// between them.
						for (Section sec : DATA_SECTIONS)
						{
							if (! sec.isEmpty())
							{
								if (! first)
									sb.append(NL);
								else
									first = false;
								
								sb.append(sec).append(NL);
								sec.clear();
							}
						}
					}
					// Typedefs are written before the standalone struct, union and enum
					// declarations.
					if (line.contains(ADD_YOUR_TYPES_HERE))
					{
						typedefsDone = true;
						for (String v : globTypedefs.values())
							sb.append(v).append(NL);
						globTypedefs.clear();

						for (String v : elabTypes.values())
							sb.append(v).append(NL);
						elabTypes.clear();
					}
					if (line.contains(ADD_YOUR_PROTOTYPES_HERE))
					{
						protosDone = true;
						for (String v : globProtos.values())
							sb.append(v).append(NL);
						globProtos.clear();
					}
					if (line.contains(ADD_YOUR_METHODS_HERE))
					{
						methodsDone = true;
						for (String v : globFcns.values())
							sb.append(v).append(NL);
						globFcns.clear();
					}
				}
				
			}
			catch (IOException e)
			{
				Util.error(e);
			}
			
			if ( ! dataDone) 
				Util.error("Tag not found: " + ADD_YOUR_DATA_HERE);
			
			if ( ! includeDone)
				Util.error("Tag not found: " + ADD_YOUR_INCLUDES_HERE);
			
			if ( ! methodsDone) 
				Util.error("Tag not found: " + ADD_YOUR_METHODS_HERE);
			
			if ( ! protosDone) 
				Util.error("Tag not found: " + ADD_YOUR_PROTOTYPES_HERE);
			
			if ( ! typedefsDone) 
				Util.error("Tag not found: " + ADD_YOUR_TYPES_HERE);
			
			return sb.toString();
		}
		
		/**
		 * Replaces each existing memory-section block with the section's current content; a block
		 * runs from its START define through the MemMap include after its STOP define. The section
		 * is then emptied so addTypesAndData skips it. Outside blocks, runs of empty lines
		 * collapse to one.
		 */
		protected String replaceSections(String code)
		{
			BufferedReader rd = new BufferedReader(new StringReader(code));
			StringBuilder sb = new StringBuilder();
			// Reset after a block is emitted, so an empty line right after a block is kept.
			boolean prevLineIsEmpty = false; 
			try
			{
				Section currSection = null;
				String line = null;
				String prev = null;
				while ((line = rd.readLine()) != null)
				{
					if (currSection != null)
					{
						if (currSection.isStopLine(line, prev))
						{
							// An emptied section prints as '', which leaves one empty line where
							// the block was.
							sb.append(currSection).append(NL);
							prevLineIsEmpty = false; 
							currSection.clear();
							currSection = null;
						}
					}
					else
					{
						// Only '#define' lines can open a block, and isStartLine needs the full
						// 'COMP_START_SEC_<name>' form.
						if (line.startsWith("#define"))
						{
							for (Section sec : DATA_SECTIONS)
							{
								if (sec.isStartLine(line, prev))
								{
									currSection = sec;
									break;
								}
							}
						}

						// the start line of a section is dropped with the section's old content
						if (currSection == null && ( ! prevLineIsEmpty || ! line.isEmpty()))
						{
							sb.append(line).append(NL);
							prevLineIsEmpty =  line.isEmpty();
						}
					}
					// prev tracks every line, including dropped ones, because isStopLine needs the
					// STOP define that precedes the include.
					prev = line;
				}
				
				rd.close();
				
			}
			catch (IOException e)
			{
				Util.error(e);
			}
			
			return sb.toString();
		}

		/**
		 * Problem declarations in the destination itself throw, while those from included files
		 * are printed and passed over. Includes, functions, simple declarations and macro
		 * definitions are matched against the collected entries, and the runnable's body is
		 * regenerated.
		 */
		@Override
		public String rewrite(final IASTNode current)
		{
			if (current instanceof IASTProblemDeclaration)
			{
				IASTProblemDeclaration pb = (IASTProblemDeclaration) current;
				if (current.isPartOfTranslationUnitFile())
					error(pb.getProblem().getMessageWithLocation());
				else System.err.println(pb.getProblem().getMessageWithLocation());
			}
			if (current instanceof IASTPreprocessorIncludeStatement)
			{
				return processInclude((IASTPreprocessorIncludeStatement) current);
			}
			if (current instanceof IASTFunctionDefinition)
			{
				return processFunction((IASTFunctionDefinition) current);
			}

			if (current instanceof IASTSimpleDeclaration)
			{
				return processDeclaration((IASTSimpleDeclaration)current);
			}

			if (current instanceof IASTPreprocessorMacroDefinition)
			{
				return processDefine((IASTPreprocessorMacroDefinition) current);
			}

			if (isRunnableBody(current))
			{
				// Port variables are named after exec_<symbol>'s parameters. The first parameter
				// is dropped because the call passes &SELF_DATA in its place. A function without a
				// standard declarator yields a single placeholder name, which subList drops.
				List<String> args = getArgNames((IASTFunctionDefinition) slk2AutosarTrf.getFunctions().get(getExecFcnName()));
				args = args.subList(1, args.size());
				StringBuilder sb = new StringBuilder();
				sb.append("{\n");

				boolean first = true;
				for (String name : args)
				{
					// Parameters that match no port get a comment line instead of a local.
					final Abstract_Port port = getPortNamed(name);
					if (port == null)
					{
						sb.append("\t/* ").append(name).append(" */\n");
					}
					else
					{
						// The local's type is the IRV type, else the first target data element's
						// type, else '???'.
						Datatype dt = null;
						if (port.getTargetIRV() != null)
						{
							dt = port.getTargetIRV().getType();
						}
						else if (! port.getTargetDataElements().isEmpty())
						{
							dt = port.getTargetDataElements().iterator().next().getType();
						}
						sb.append("\tVAR(").append(dt != null ? dt.getShortName() : "???").append(", AUTOMATIC) ").append(name).append(";\n");
					}
					// first only records whether any parameter was seen, which decides the blank
					// line before the init block.
					first = false;
				}
				
				// Add init
				if (! first)
					sb.append("\n");
				
				// first_time starts as TRUE (see initGlobalVars), so init_<symbol> runs once on
				// SELF_DATA before the first exec call.
				sb.append("\tif (first_time) {\n");
				sb.append("\t\tfirst_time = FALSE;\n");
				sb.append("\t\t").append(getInitFcnName()).append("(&SELF_DATA);\n");
				sb.append("\t}\n");
				
				// Update Input RTE
				first = true;
				for (String name : args)
				{
					final Abstract_Port port = getPortNamed(name);
					if (port instanceof InputPort)
					{
						if (first)
						{
							first = false;
							sb.append("\n");
						}

						// pointers must not be assigned values !!
						String read = getRteRead(port, name);
						// Explicit reads write through '&name' and are emitted as statements,
						// while implicit ones return the value and are assigned: 'u =
						// Rte_IRead_Run_In_Speed();' versus 'Rte_Read_In_Speed(&u);'.
						if (read.contains("&"))
						{
							sb.append("\t").append(read).append(";\n");
						}
						else
							sb.append("\t").append(name).append(" = ").append(read).append(";\n");
					}
				}
				
				// Call
				if (! first)
					sb.append("\n");
				// Every local is passed by address after &SELF_DATA, in exec_<symbol>'s parameter
				// order, e.g. 'exec_Foo(&SELF_DATA, &u, &y);'.
				sb.append("\t").append(getExecFcnName()).append("(&SELF_DATA");
				for (String a : args)
				{
					sb.append(", &").append(a);
				}
				sb.append(");\n");
				
				// Update Output RTE
				first = true;
				for (String name : args)
				{
					Abstract_Port port = getPortNamed(name);

					if (port instanceof OutputPort)
					{
						if (first)
						{
							first = false;
							sb.append("\n");
						}
						// An output can expand to several write calls, each on its own line.
						for (String w : getRteWrite(port, name))
							sb.append("\t").append(w).append(";\n");
					}
				}
				
				sb.append("}\n");
				return sb.toString();
			}

			return NO_CHANGE;
		}

		/**
		 * Looks the name up through the runnable first, then by the Simulink representation name
		 * of its inputs, then of its outputs; returns null when nothing matches.
		 */
		protected Abstract_Port getPortNamed(final String name)
		{
			final Abstract_Port p = runnable.getPortNamed(name);
			if (p != null)
				return p;
			for (final InputPort input : runnable.getInputs())
			{
				if (input.getSimulinkRepresetation() != null &&  name.equals(input.getSimulinkRepresetation().getName()))
					return input;
			}
			for (final OutputPort output : runnable.getOutputs())
			{
				if (output.getSimulinkRepresetation() != null &&  name.equals(output.getSimulinkRepresetation().getName()))
					return output;
			}
			return null;
		}

		/**
		 * Parameter names in declaration order; a declarator that is not a standard function
		 * declarator gives a single placeholder entry.
		 */
		protected List<String> getArgNames(final IASTFunctionDefinition fcnDef)
		{
			List<String> argNames = new ArrayList<String>();
			if (fcnDef.getDeclarator() instanceof IASTStandardFunctionDeclarator)
			{
				IASTStandardFunctionDeclarator declarator =
						(IASTStandardFunctionDeclarator) fcnDef.getDeclarator();
				
				for (IASTParameterDeclaration param : declarator.getParameters())
				{
					argNames.add(param.getDeclarator().getName().toString());
				}
			}
			else
			{
				argNames.add("??? unknown kind of function");
			}
			return argNames;
		}

		/**
		 * A standalone struct, union or enum declaration is replaced by its collected text. A
		 * single non-function declarator is looked up first among typedefs, then among prototypes.
		 * Each match is removed from its map so it is not inserted again.
		 */
		protected String processDeclaration(final IASTSimpleDeclaration decl)
		{
			IASTDeclarator[] declarators = decl.getDeclarators();
			if (declarators.length == 0)
			{
				String elab_name = getElaboratedTypeName(decl.getDeclSpecifier());
				if (elab_name != null)
				{
					String code = elabTypes.remove(elab_name);
					if (code != null)
						return code;
				}
			}

			if (declarators.length == 1 && ! (declarators[0] instanceof IASTFunctionDeclarator))
			{
				String name = declarators[0].getName().toString();
				String code = globTypedefs.remove(name);

				if (code != null)
					return code;
				
				code = globProtos.remove(name);

				if (code != null)
					return code;
			}
			return NO_CHANGE;
		}

		/**
		 * A #define whose name is a collected global takes the section text, trimmed of its
		 * trailing newline, and that entry leaves its section. Otherwise a collected macro of the
		 * same name replaces the define.
		 */
		protected String processDefine(final IASTPreprocessorMacroDefinition def)
		{
			String name = def.getName().toString();
			String code = remGlobalVar(name);
			if (code != null)
				return code.trim();
				
			code = globMacros.remove(name);
			
			return code == null ? NO_CHANGE : code;
		}
		
		/**
		 * A definition whose name was collected is replaced by the transformed source version, and
		 * the entry is consumed; any other function is kept.
		 */
		protected String processFunction(final IASTFunctionDefinition def)
		{
			String fcnName = def.getDeclarator().getName().toString();
			String code = globFcns.remove(fcnName);
			
			return code == null ? NO_CHANGE : code;
		}

		/**
		 * Only the base specifier is checked, so 'void *p' also counts as void.
		 */
		protected boolean isVoidType(final IASTParameterDeclaration param)
		{
			if (! (param.getDeclSpecifier() instanceof IASTSimpleDeclSpecifier))
				return false;
		
			IASTSimpleDeclSpecifier spec = (IASTSimpleDeclSpecifier) param.getDeclSpecifier();
			if (spec.getType() == IASTSimpleDeclSpecifier.t_void)
				return true;
			return false;
		}

		protected String processInclude(final IASTPreprocessorIncludeStatement include)
		{
			String name = include.getName().toString();

			// System includes are wrapped in '<' and '>' to match the keys from initIncludes, so
			// 'math.h' becomes '<math.h>'. The source's directive is written back and removed from
			// the map, so the includes marker does not repeat it.
			if (include.isSystemInclude())
				name = "<".concat(name).concat(">");

			String newCode = usedIncludes.remove(name);
			
			return newCode != null ? newCode : NO_CHANGE;
		}

		/**
		 * True only for the compound statement that is the body of the function named exactly
		 * symbol, not the exec_ or init_ functions.
		 */
		private boolean isRunnableBody(final IASTNode current)
		{
			if (current.getParent() == null 		  || current.getParent().getParent() == null  
			|| ! (current.getParent() instanceof IASTFunctionDefinition)	|| ! (current instanceof IASTCompoundStatement))
				return false;
			final IASTFunctionDefinition def = (IASTFunctionDefinition)current.getParent();
			final String fcnName = def.getDeclarator().getName().toString();
			return fcnName.equals(symbol);
		}
	} // AutosarInjector
	
	
	
	/**
	 * Names from all sections in DATA_SECTIONS order, as a read-only view of a fresh list.
	 */
	protected Collection<String> getGlobVars()
	{
		final List<String> ret = new ArrayList<String>();
		for (Section sec : DATA_SECTIONS)
		{
			ret.addAll(sec.map.keySet());
		}
		return Collections.unmodifiableCollection(ret);
	}
	
	protected void addGlobalVar(final String name, final String definition, IASTDeclaration decl)
	{
		// Picks a group from the text: '#define', a leading 'CONST(' or ' CONST(' selects
		// SEC_CONST, then '=' selects SEC_VAR, and anything else goes to SEC_VAR_NOINIT. Within
		// the group the first section that accepts wins, so 'STATIC VAR(UInt16,COMP_VAR_NOINIT)
		// b;' lands in SEC_VAR_NOINIT_16BIT.
		Section[] categ = definition.startsWith("CONST(") || definition.contains(" CONST(") || definition.contains("#define") ? SEC_CONST 
				    : definition.contains("=") ? SEC_VAR : SEC_VAR_NOINIT;
				    
		for (Section sect: categ)
		{
			if (sect.add(name, definition, decl))
				break;
		}
	}
	
	/**
	 * Removes the name from the first section holding it, in DATA_SECTIONS order, and returns its
	 * text; returns null if no section has it.
	 */
	protected String remGlobalVar(final String name)
	{
		for (Section sec : DATA_SECTIONS)
		{
			String s = sec.remove(name);
			if (s != null)
				return s;
		}
		return null;
	}
	
	/**
	 * Lookup counterpart of remGlobalVar that leaves the entry in place.
	 */
	protected String getGlobVarDefinition(final String name)
	{
		for (Section sec : DATA_SECTIONS)
		{
			String s = sec.get(name);
			if (s != null)
				return s;
		}
		return null;
	}
	
	/**
	 * Instance fields initialize in textual order, so these sections must stay above the arrays
	 * that list them; if moved below, the arrays would hold nulls.
	 */
	protected final Section SEC_VAR_NOINIT_BOOLEAN  = new Section("VAR_NOINIT_BOOLEAN", "Boolean");
	protected final Section SEC_VAR_NOINIT_8BIT     = new Section("VAR_NOINIT_8BIT",    "[SU]Int8");
	protected final Section SEC_VAR_NOINIT_16BIT    = new Section("VAR_NOINIT_16BIT",   "[SU]Int16");
	protected final Section SEC_VAR_NOINIT_32BIT    = new Section("VAR_NOINIT_32BIT",   "[SU]Int32");
	protected final Section SEC_VAR_NOINIT_UNSPECIFIED = new Section("VAR_NOINIT_UNSPECIFIED");
	/**
	 * Typed sections come before UNSPECIFIED, whose null pattern accepts whatever reaches it.
	 */
	protected final Section[] SEC_VAR_NOINIT = { SEC_VAR_NOINIT_BOOLEAN, SEC_VAR_NOINIT_8BIT, SEC_VAR_NOINIT_16BIT, SEC_VAR_NOINIT_32BIT, SEC_VAR_NOINIT_UNSPECIFIED};
	
	protected final Section SEC_VAR_BOOLEAN         = new Section("VAR_BOOLEAN", "Boolean");
	protected final Section SEC_VAR_8BIT            = new Section("VAR_8BIT",    "[SU]Int8");
	protected final Section SEC_VAR_16BIT           = new Section("VAR_16BIT",   "[SU]Int16");
	protected final Section SEC_VAR_32BIT           = new Section("VAR_32BIT",   "[SU]Int32");
	protected final Section SEC_VAR_UNSPECIFIED     = new Section("VAR_UNSPECIFIED");
	protected final Section[] SEC_VAR = { SEC_VAR_BOOLEAN, SEC_VAR_8BIT, SEC_VAR_16BIT, SEC_VAR_32BIT, SEC_VAR_UNSPECIFIED};
	
	protected final Section SEC_CONST_BOOLEAN       = new Section("CONST_BOOLEAN", "Boolean");
	protected final Section SEC_CONST_8BIT          = new Section("CONST_8BIT",    "[SU]Int8");
	protected Section SEC_CONST_16BIT               = new Section("CONST_16BIT",   "[SU]Int16");
	protected Section SEC_CONST_32BIT               = new Section("CONST_32BIT",   "[SU]Int32");
	protected Section SEC_CONST_UNSPECIFIED         = new Section("CONST_UNSPECIFIED");
	protected Section[] SEC_CONST = { SEC_CONST_BOOLEAN, SEC_CONST_8BIT, SEC_CONST_16BIT, SEC_CONST_32BIT, SEC_CONST_UNSPECIFIED};

	/**
	 * The order used for emission by addTypesAndData and for lookup and removal by name.
	 */
	protected Section[] DATA_SECTIONS = 
	{  SEC_VAR_NOINIT_BOOLEAN,  SEC_VAR_NOINIT_8BIT,SEC_VAR_NOINIT_16BIT,   SEC_VAR_NOINIT_32BIT,  SEC_VAR_NOINIT_UNSPECIFIED
	 , SEC_VAR_BOOLEAN,         SEC_VAR_8BIT,       SEC_VAR_16BIT,          SEC_VAR_32BIT,         SEC_VAR_UNSPECIFIED
	 , SEC_CONST_BOOLEAN,        SEC_CONST_8BIT,     SEC_CONST_16BIT,       SEC_CONST_32BIT,       SEC_CONST_UNSPECIFIED
	};
	
	
	/**
	 * A named memory-section block: its entries, a type pattern deciding which definitions it
	 * accepts, and the START and STOP define lines that delimit it in C.
	 */
	protected class Section
	{
		protected String name;
		/**
		 * startRE and stopRE are compiled on first use because field initializers create the
		 * sections before the constructor assigns atomic, whose name the patterns contain.
		 */
		protected Pattern regexp, startRE, stopRE;
		/**
		 * Entry name to definition text, in insertion order.
		 */
		protected Map<String, String> map = new LinkedHashMap<String, String>();
		Section(final String name)
		{
			this.name = name;
		}
		Section(final String name, final String type)
		{
			this(name);
			// For 'Boolean' the pattern matches text containing '(Boolean,' with optional spaces,
			// such as 'VAR(Boolean, X)'. '[SU]Int8' matches '(UInt8,' or '(SInt8,' but not
			// '(UInt16,', since a comma must follow. DOTALL lets multi-line definitions match.
			regexp = Pattern.compile(".*\\s*\\(\\s*" + type + "\\s*,.*", Pattern.DOTALL);
		}
		public void clear()
		{
			map.clear();
		}
		public String remove(final String name)
		{
			return map.remove(name);
		}
		public String get(final String name)
		{
			return map.get(name);
		}
		public boolean contains(final String name)
		{
			return map.containsKey(name);
		}
		public boolean accept(final String name, final String definition, final IASTNode node)
		{
			// VAR sections, including the VAR_NOINIT ones, never take #define text.
			if (this.name.startsWith("VAR") && definition.contains("#define")) 
				return false;
			
			return regexp == null ? true : regexp.matcher(definition).matches();
		}
		/**
		 * Returns whether the entry was stored; an existing entry with the same name is
		 * overwritten.
		 */
		public boolean add(final String name, final String definition, final IASTNode node)
		{
			if (accept(name, definition, node))
			{
				if (definition.contains("typedef"))
					Util.halt();
				
				map.put(name, definition);
				return true;
			}
			return false;
		}
		
		public boolean isEmpty()
		{
			return map.isEmpty();
		}
		
		public Collection<String> getDefinitions()
		{
			return map.values();
		}

		public boolean isStartLine(String line, String prev)
		{
			// For component 'Comp' and section 'VAR_8BIT' this matches '#define
			// COMP_START_SEC_VAR_8BIT', with trailing spaces allowed.
			if (startRE == null)
			{
				startRE = Pattern.compile("^#define\\s*"
						+ atomic.getShortName().toUpperCase()
						+ "_START_SEC_"
						+ name + "\\s*$");
				
			}
			return startRE.matcher(line).matches();
		}

		/**
		 * A section ends at the MemMap include that follows its STOP define.
		 */
		public boolean isStopLine(String line, String prev)
		{
			if (stopRE == null)
			{
				stopRE = Pattern.compile("^#define\\s*"
						+ atomic.getShortName().toUpperCase()
						+ "_STOP_SEC_"
						+ name + "\\s*$");
			}
			
			// The include line must have nothing after 'MemMap.h"', and prev must be exactly the
			// STOP define.
			if (line.matches("^\\s*#include\\s*\"MemMap[.]h\"")
			&&	prev != null
			&& stopRE.matcher(prev).matches())
				return true;
			
			return false;
		}


		/**
		 * Empty sections print nothing. Otherwise the output is the START define, the MemMap
		 * include, one definition per line, the STOP define and the MemMap include, with no final
		 * newline, so callers add it.
		 */
		@Override
		public String toString()
		{
			if (isEmpty()) return "";
			final StringBuilder sb = new StringBuilder();
			sb.append("#define ").append(atomic.getShortName().toUpperCase()).append("_START_SEC_").append(name).append("\n");
			sb.append("#include \"MemMap.h\"").append("\n");
			for (String defs: map.values())
			{
				sb.append(defs).append("\n");
			}
			sb.append("#define ").append(atomic.getShortName().toUpperCase()).append("_STOP_SEC_").append(name).append("\n");
			sb.append("#include \"MemMap.h\"");
			return sb.toString();
		}
	}
}
