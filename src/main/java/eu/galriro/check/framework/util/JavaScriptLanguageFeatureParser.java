package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Contains methods for special features of the JavaScript programming language
 * to help ast based checks.
 * 
 */
public class JavaScriptLanguageFeatureParser implements ILanguageFeatureParser {

    /**
     * Name of the Mocha call whose statement marks a describe block.
     */
    private static final String MOCHA_DESCRIBE = "describe";

    /** package */
    JavaScriptLanguageFeatureParser() {
    }

    @Override
    public ELanguage getLanguage() {
        return ELanguage.JAVASCRIPT;
    }

    /**
     * Check if the given entity is a JavaScript describe block defined by the mocha
     * framework
     */
    public boolean isDescribeBlock(ShallowEntity entity) {
        ShallowEntity parentEntity = entity.getParent();
        // Only the direct parent is checked, so deeper nesting inside describe does not count.
        return (parentEntity != null) && (parentEntity.getType() == EShallowEntityType.STATEMENT
                && MOCHA_DESCRIBE.equals(parentEntity.getName()));
    }

    public boolean isConstructor(ShallowEntity entity) {
        return isES6ClassConstructor(entity) || isES5ClassConstructor(entity);
    }

    /**
     * @return whether a node is a valid constructor according to ES6 rules and their
     *         use of classes.
     */
    /* package */ @VisibleForTesting
    boolean isES6ClassConstructor(ShallowEntity entity) {
        // ES6 class constructors are methods whose subtype is the literal "constructor".
        return (entity.getType() == EShallowEntityType.METHOD) && "constructor".equals(entity.getSubtype());
    }

    /**
     * @return whether a node is a valid constructor according to ES5 rules and their
     *         use of functions.
     */
    /* package */ @VisibleForTesting
    boolean isES5ClassConstructor(ShallowEntity entity) {
        String entityName = entity.getName();
        // Assigned functions count only inside a top-level IIFE. Named functions count anywhere.
        boolean functionTypeMatches = ("named function".equals(entity.getSubtype())) ||
            (isDefinedInTopLevelImmediatelyInvokedFunctionExpression(entity) && "assigned function".equals(entity.getSubtype()));
        // An upper-case first letter is taken as the class convention. Functions returning JSX are
        // excluded because those are React components, not constructors. An empty name throws
        // StringIndexOutOfBoundsException on charAt(0).
        return (entity.getType() == EShallowEntityType.METHOD) && functionTypeMatches
                && entityName != null && Character.isUpperCase(entityName.charAt(0))
                && !hasReturnStatementWithJSX(entity);
    }

    /**
     * Whether the entity is defined inside an AngularJs component. AngularJs uses dependency
     * injection due to which it is necessary to determine whether classes are part of Angular
     * to be able to ignore function arguments for example.
     */
    public boolean isDefinedInAngularJsMethod(ShallowEntity entity) {
        // Any ancestor counts, not only the direct parent.
        return ShallowEntityTraversalUtils.findParentEntity(entity,
            parentEntity -> (parentEntity.getType() == EShallowEntityType.METHOD)
                && parentEntity.getSubtype() != null
                && parentEntity.getSubtype().startsWith("AngularJS")).isPresent();
    }

    /**
     * Whether the entity is defined inside a YUI module.
     */
    public boolean isDefinedInYuiModule(ShallowEntity entity) {
        return ShallowEntityTraversalUtils.findParentEntity(entity,
            parentEntity -> (parentEntity.getType() == EShallowEntityType.MODULE)
                && "YUI module".equals(parentEntity.getSubtype())).isPresent();
    }

    /**
     * Whether the entity is defined inside a function which is immediately invoked.
     */
    /* package */ @VisibleForTesting
    boolean isDefinedInTopLevelImmediatelyInvokedFunctionExpression(ShallowEntity entity) {
        if (entity.getParent() == null) {
            return false;
        }
        return isTopLevelImmediatelyInvokedFunctionExpression(entity.getParent());
    }

    /**
     * Whether the given entity is the node of an immediately invoked function
     * expression.
     */
    public boolean isTopLevelImmediatelyInvokedFunctionExpression(ShallowEntity entity) {
        // Function must have a parent that is a local variable declaration or a simple
        // statement starting with a parenthesis
        if (entity.getParent() == null) {
            return false;
        }
        ShallowEntity topParent = entity.getParent();
        // The parent's subtype is assumed non-null here. A null subtype throws
        // NullPointerException.
        boolean isLocalVariableDeclaration = topParent.getSubtype().equals("local variable");
        boolean isStatementStartingWithParens = topParent.getSubtype().equals("simple statement")
                && topParent.getName() != null && topParent.getName().equals("(");

        if (!entity.getSubtype().equals("anonymous function") ||
            !(isLocalVariableDeclaration || isStatementStartingWithParens)) {
            return false;
        }

        // The anonymous function must be followed by ')(' and the parent must end with
        // a closing parenthesis
        List<IToken> tokens = topParent.getAllTokensOfFile();
        // The token at the function's end index must be ')' followed by '(', as in
        // "(function(){...})(". The check is skipped when the index is the file's last token.
        int parentEnd = entity.getEndTokenIndex();
        if (parentEnd < tokens.size() - 1 && (tokens.get(parentEnd).getType() != ETokenType.RPAREN ||
                tokens.get(parentEnd + 1).getType() != ETokenType.LPAREN)) {
            return false;
        }

        // The parent's closing ')' may sit two or one tokens before its end index. This allows an
        // optional trailing token such as ';', e.g. "...)();" or "...)()".
        int topParentEnd = topParent.getEndTokenIndex() - 2;
        return tokens.get(topParentEnd).getType() == ETokenType.RPAREN
                || tokens.get(topParentEnd + 1).getType() == ETokenType.RPAREN;
    }

    /**
     * Whether the entity is defined in a child node of a potential immediately invoked
     * function expression.
     */
    public boolean isDefinedInLowerLevelOfTopLevelImmediatelyInvokedFunctionExpression(ShallowEntity entity) {
        ShallowEntity parent = entity.getParent();
        // The search stops at a constructor, so members of a constructor nested in an IIFE are not
        // reported.
        if (parent == null || isConstructor(parent)) {
            return false;
        }

        if (isDefinedInTopLevelImmediatelyInvokedFunctionExpression(parent)) {
            return true;
        }

        // Recurses up the ancestors until the root, where the parent is null.
        return isDefinedInLowerLevelOfTopLevelImmediatelyInvokedFunctionExpression(parent);
    }

    /**
     * Whether the entity is a function defined as attribute of an object that is
     * directly returned.
     */
    public boolean isMethodDefinedInImmediatelyReturnedObject(ShallowEntity entity) {
        // Only an object in a direct "return" statement counts. A nested object does not.
        return entity.getSubtype() != null && entity.getSubtype().equals("attribute function") &&
                entity.getParent() != null && "return".equals(entity.getParent().getName());
    }

    /**
     * Checks if the given entity contains a JSX token
     */
    private static boolean containsJSXToken(ShallowEntity entity) {
        return entity.ownTokens().stream().flatMap(Collection::stream)
            .anyMatch(t -> t.getType() == ETokenType.JSX);
    }

    /**
     * @return whether the given function contains a return statement that includes a
     *         JSX node.
     */
    private static boolean hasReturnStatementWithJSX(ShallowEntity entity) {
        if (!entity.hasChildren()) {
            return false;
        }

        // Only direct statement children are inspected. Returns nested in blocks are not found.
        return entity.getChildrenOfType(EShallowEntityType.STATEMENT).stream()
            .anyMatch(e -> "simple statement".equals(e.getSubtype()) &&
                ETokenType.RETURN.toString().equalsIgnoreCase(e.getName()) &&
                containsJSXToken(e));
    }
}
