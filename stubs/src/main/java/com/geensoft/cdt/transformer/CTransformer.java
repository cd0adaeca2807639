/* Replacement for the outside C transformer library: parses a C file with the CDT parser and rebuilds node texts with rewritten parts. */
package com.geensoft.cdt.transformer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTIdExpression;
import org.eclipse.cdt.core.dom.ast.IASTMacroExpansionLocation;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTNodeLocation;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.gnu.c.GCCLanguage;
import org.eclipse.cdt.core.model.ILanguage;
import org.eclipse.cdt.core.parser.DefaultLogService;
import org.eclipse.cdt.core.parser.FileContent;
import org.eclipse.cdt.core.parser.ScannerInfo;
import org.eclipse.cdt.internal.core.parser.IMacroDictionary;
import org.eclipse.cdt.internal.core.parser.scanner.InternalFileContent;
import org.eclipse.cdt.internal.core.parser.scanner.InternalFileContentProvider;

public class CTransformer {
    /** What rewrite returns to keep a node as it is. */
    public static final String NO_CHANGE = null;

    /** Reads the included files that exist. */
    private static final InternalFileContentProvider INCLUDES = new InternalFileContentProvider() {
        @Override
        public InternalFileContent getContentForInclusion(String path, IMacroDictionary macros) {
            try {
                return !new File(path).isFile() ? null
                        : (InternalFileContent) FileContent.create(path, new String(Files.readAllBytes(new File(path).toPath()), "UTF-8").toCharArray());
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public InternalFileContent getContentForInclusion(org.eclipse.cdt.core.index.IIndexFileLocation ifl, String astPath) {
            return null;
        }
    };

    private final File file;
    private final String code;
    private final IASTTranslationUnit unit;
    private final Map<String, IASTFunctionDefinition> functions = new LinkedHashMap<String, IASTFunctionDefinition>();
    private final Map<String, IASTDeclarator> typedefs = new LinkedHashMap<String, IASTDeclarator>();
    private final Map<String, IASTDeclarator> globals = new LinkedHashMap<String, IASTDeclarator>();

    /** Parses the file; quoted includes are found beside it. */
    public CTransformer(File file) {
        this.file = file;
        try {
            code = new String(Files.readAllBytes(file.toPath()), "UTF-8");
            unit = GCCLanguage.getDefault().getASTTranslationUnit(
                    FileContent.create(file.getAbsolutePath(), code.toCharArray()), new ScannerInfo(),
                    INCLUDES, null, ILanguage.OPTION_IS_SOURCE_UNIT,
                    new DefaultLogService());
        } catch (IOException | org.eclipse.core.runtime.CoreException e) {
            throw new RuntimeException(e);
        }
        for (IASTDeclaration decl : unit.getDeclarations()) {
            if (decl instanceof IASTFunctionDefinition) {
                IASTFunctionDefinition def = (IASTFunctionDefinition) decl;
                functions.put(def.getDeclarator().getName().toString(), def);
            } else if (decl instanceof IASTSimpleDeclaration) {
                IASTSimpleDeclaration sd = (IASTSimpleDeclaration) decl;
                boolean typedef = sd.getDeclSpecifier().getStorageClass() == IASTDeclSpecifier.sc_typedef;
                for (IASTDeclarator d : sd.getDeclarators()) {
                    if (typedef) {
                        typedefs.put(d.getName().toString(), d);
                    } else if (!(d instanceof IASTFunctionDeclarator) && decl.isPartOfTranslationUnitFile()) {
                        globals.put(d.getName().toString(), d);
                    }
                }
            }
        }
    }

    public IASTTranslationUnit getUnit() {
        return unit;
    }

    public String getUnitCode() {
        return code;
    }

    public String getFilename() {
        return file.getPath();
    }

    /** Function definitions by name. */
    public Map<String, IASTFunctionDefinition> getFunctions() {
        return functions;
    }

    /** Declarators of typedefs by name, those of included files too. */
    public Map<String, IASTDeclarator> getTypedefs() {
        return typedefs;
    }

    /** Declarators of the file's variables by name. */
    public Map<String, IASTDeclarator> getGlobalVariables() {
        return globals;
    }

    /** Names of the functions called in the node. */
    public Collection<String> getCalledFunctions(IASTNode body) {
        final Collection<String> names = new LinkedHashSet<String>();
        body.accept(new ASTVisitor() {
            {
                shouldVisitExpressions = true;
            }

            @Override
            public int visit(IASTExpression e) {
                if (e instanceof IASTFunctionCallExpression
                        && ((IASTFunctionCallExpression) e).getFunctionNameExpression() instanceof IASTIdExpression) {
                    names.add(((IASTIdExpression) ((IASTFunctionCallExpression) e).getFunctionNameExpression()).getName().toString());
                }
                return PROCESS_CONTINUE;
            }
        });
        return names;
    }

    /** The text of a node: overridden to replace it, NO_CHANGE to keep it. */
    public String rewrite(IASTNode node) {
        return NO_CHANGE;
    }

    /**
     * The node's text, rebuilt from the source child by child, each child's text given by
     * rewrite unless NO_CHANGE. A node inside a macro expansion is copied whole.
     */
    public String transform(IASTNode node) {
        if (inMacro(node)) {
            return node.getRawSignature();
        }
        String r = node instanceof IASTTranslationUnit ? NO_CHANGE : rewrite(node);
        if (r != NO_CHANGE) {
            return r;
        }
        IASTFileLocation loc = node.getFileLocation();
        String text = node instanceof IASTTranslationUnit ? code : node.getRawSignature();
        int base = node instanceof IASTTranslationUnit ? 0 : loc.getNodeOffset();
        String fileName = node instanceof IASTTranslationUnit ? unit.getFilePath() : loc.getFileName();
        List<IASTNode> children = new ArrayList<IASTNode>();
        for (IASTNode c : node.getChildren()) {
            children.add(c);
        }
        if (node instanceof IASTTranslationUnit) {
            for (IASTNode c : unit.getAllPreprocessorStatements()) {
                children.add(c);
            }
        }
        children.removeIf(c -> c.getFileLocation() == null || !fileName.equals(c.getFileLocation().getFileName()));
        children.sort(Comparator.comparingInt(c -> c.getFileLocation().getNodeOffset()));
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        for (IASTNode c : children) {
            int start = c.getFileLocation().getNodeOffset() - base;
            int end = start + c.getFileLocation().getNodeLength();
            if (start < pos || end > text.length()) {
                continue;
            }
            sb.append(text, pos, start).append(transform(c));
            pos = end;
        }
        return sb.append(text.substring(pos)).toString();
    }

    private static boolean inMacro(IASTNode node) {
        IASTNodeLocation[] locs = node.getNodeLocations();
        return locs.length == 1 && locs[0] instanceof IASTMacroExpansionLocation;
    }
}
