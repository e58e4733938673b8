package eu.galriro.check.example;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * Example: scans and shallow-parses a Kotlin (.kt), Dart (.dart) or Matlab (.m) file and prints its entity tree, one
 * entity per line (type, subtype, name, lines), children indented.
 */
public class PrintEntityTree {

	/**
	 * Both Kotlin extensions map to KOTLIN; keys are lower case and matched exactly.
	 */
	private static final Map<String, ELanguage> LANGUAGES = Map.of("kt", ELanguage.KOTLIN, "kts", ELanguage.KOTLIN,
			"dart", ELanguage.DART, "m", ELanguage.MATLAB);

	/** Prints the entity tree of the file named by the only argument. */
	public static void main(String[] args) throws IOException, ShallowParserException {
		if (args.length != 1) {
			System.err.println("Usage: PrintEntityTree FILE.kt|FILE.dart|FILE.m");
			System.exit(1);
		}
		Path path = Path.of(args[0]);
		String fileName = path.getFileName().toString();
		// The key is the text after the last dot, so "a.b.kt" gives "kt". A name without a dot is
		// looked up whole, and ".KT" is rejected.
		ELanguage language = LANGUAGES.get(fileName.substring(fileName.lastIndexOf('.') + 1));
		if (language == null) {
			System.err.println("Unknown file extension (use .kt, .dart or .m): " + fileName);
			// Exits before the file is read, so an unsupported file is never scanned.
			System.exit(1);
		}
		System.out.print(entityTree(Files.readString(path), language, path.toString()));
	}

	/**
	 * Returns the entity tree of the code as text. Comments are removed before Kotlin and Dart are parsed, as their
	 * parsers expect; the Matlab parser takes them.
	 */
	public static String entityTree(String code, ELanguage language, String originId) throws ShallowParserException {
		List<IToken> tokens = ScannerUtils.getTokens(code, language, originId);
		if (language != ELanguage.MATLAB) {
			// Only Matlab keeps its comment tokens; for the others the filtered list replaces the
			// scanned one before the parser sees it.
			tokens = tokens.stream().filter(token -> token.getType().getTokenClass() != ETokenClass.COMMENT).toList();
		}
		StringBuilder tree = new StringBuilder();
		for (ShallowEntity entity : ShallowParserFactory.createParser(language).parseTopLevel(tokens)) {
			tree.append(entity);
		}
		return tree.toString();
	}
}
