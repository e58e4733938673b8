/*
 * Runs the Matlab shallow parser on scanner tokens and compares the printed entity tree, and
 * selected token ranges, with expected text. Each test parses one source string with parse and
 * renders the top-level entities with tree. For a single entity it slices the file's token list by
 * its children's indices and prints the slice with text. One test covers functions closed only by
 * the next function or by the end of input; the other covers functions closed by end that nest
 * inside each other.
 */
package eu.galriro.check.framework.shallowparser.languages.matlab;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Tests the Matlab shallow parser on raw scanner tokens (with comments), as Matlab Function blocks use it. */
class MatlabShallowParserTest {

	/**
	 * Tokens come straight from the scanner, so the comment line in a test reaches the parser, and
	 * the expected tree shows it yields no entity.
	 */
	private static List<ShallowEntity> parse(String code) throws ShallowParserException {
		return ShallowParserFactory.createParser(ELanguage.MATLAB)
				.parseTopLevel(ScannerUtils.getTokens(code, ELanguage.MATLAB, "test"));
	}

	/**
	 * Joins with no separator; the expected strings show that each entity's text already lists its
	 * children indented and ends in a line break.
	 */
	private static String tree(List<ShallowEntity> entities) {
		return entities.stream().map(ShallowEntity::toString).collect(Collectors.joining());
	}

	private static String text(List<IToken> tokens) {
		return tokens.stream().map(IToken::getText).collect(Collectors.joining(" "));
	}

	@Test
	void functionsWithoutEndRunToTheNextFunction() throws ShallowParserException {
		List<ShallowEntity> entities = parse("""
				function [y, n] = fcn(u)
				% Compute something
				x = u(end);
				if x > 0
				    y = x * 2;
				elseif x < 0
				    y = -x;
				else
				    y = 0;
				end
				for i = 1:3, y = y + i; end
				y = helper(y);
				function z = helper(v)
				z = [v, ...
				     v(end)];
				""");
		assertEquals("""
				METHOD: function: fcn (lines 1-12)
				  STATEMENT: statement: x (lines 3-3)
				  STATEMENT: if: null (lines 4-10)
				    STATEMENT: statement: y (lines 5-5)
				    STATEMENT: statement: y (lines 7-7)
				    STATEMENT: statement: y (lines 9-9)
				  STATEMENT: for: null (lines 11-11)
				    STATEMENT: statement: y (lines 11-11)
				  STATEMENT: statement: y (lines 12-12)
				METHOD: function: helper (lines 13-15)
				  STATEMENT: statement: z (lines 14-15)
				""", tree(entities));
		// the body is the children's range: no signature, 'end' inside brackets stays an index
		ShallowEntity helper = entities.get(1);
		// The end index is exclusive, so the slice stops right after the semicolon. The
		// continuation dots do not appear among the tokens.
		List<IToken> tokens = helper.getAllTokensOfFile();
		assertEquals("z = [ v , v ( end ) ] ;", text(tokens.subList(helper.getChildren().getFirst()
				.getStartTokenIndex(), helper.getChildren().getLast().getEndTokenIndex())));
	}

	@Test
	void endTerminatedFunctionsNestAndOwnTheirEnd() throws ShallowParserException {
		List<ShallowEntity> entities = parse("""
				a = 1;
				function r = outer(a)
				  r = inner(a) + 1;
				  function q = inner(b)
				    switch b
				      case 1
				        q = 2;
				      otherwise
				        q = b(end - 1);
				    end
				  end
				end
				""");
		assertEquals("""
				STATEMENT: statement: a (lines 1-1)
				METHOD: function: outer (lines 2-12)
				  STATEMENT: statement: r (lines 3-3)
				  METHOD: function: inner (lines 4-11)
				    STATEMENT: switch: null (lines 5-10)
				      STATEMENT: statement: q (lines 7-7)
				      STATEMENT: statement: q (lines 9-9)
				""", tree(entities));
		ShallowEntity outer = entities.get(1);
		assertEquals("end", outer.includedTokens().getLast().getText());
		// Of outer's direct children only inner has the METHOD type, so the statement at index 0
		// is filtered out.
		assertEquals(List.of(outer.getChildren().get(1)), outer.getChildrenOfType(outer.getType()));
	}
}
