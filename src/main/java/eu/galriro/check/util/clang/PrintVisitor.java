package eu.galriro.check.util.clang;

import java.io.PrintStream;

import eu.galriro.clang.CXChildVisitResult;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.ClangBinding;
import eu.galriro.clang.ClangBinding.ICursorVisitor;

/**
 * Prints the visited cursors as an indented tree, one line per cursor, two spaces per level.
 */
public class PrintVisitor implements ICursorVisitor {

	/** Formats the cursors. */
	private final CursorPrinter printer;

	/** The stream printed to. */
	private final PrintStream out;

	/** The indentation of the visited cursors. */
	private final String indentation;

	/** Constructor. */
	public PrintVisitor(CursorPrinter printer, PrintStream out) {
		// The root cursors start without indentation.
		this(printer, out, "");
	}

	private PrintVisitor(CursorPrinter printer, PrintStream out, String indentation) {
		this.printer = printer;
		this.out = out;
		this.indentation = indentation;
	}

	@Override
	public CXChildVisitResult visit(CXCursor cursor, CXCursor parent) {
		out.println(indentation + printer.print(cursor));
		// Children are visited explicitly with a visitor two spaces deeper. Returning Recurse
		// would print them a second time at the parent's indentation, which is why Continue is
		// returned.
		ClangBinding.visitChildren(cursor, new PrintVisitor(printer, out, indentation + "  "));
		return CXChildVisitResult.CXChildVisit_Continue;
	}
}
