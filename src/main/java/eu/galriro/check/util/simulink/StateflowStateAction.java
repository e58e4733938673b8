package eu.galriro.check.util.simulink;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * One action of a Stateflow state label.
 *
 * @param actionDeclaration the declaring tokens through the colon (e.g. <code>en, du :</code>); empty for code
 *                          before the first declaration
 * @param actionCode        the action's code
 */
public record StateflowStateAction(List<IToken> actionDeclaration, List<IToken> actionCode) {
}
