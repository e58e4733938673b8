package eu.galriro.check.framework.shallowparser.framework;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Objects;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility functions for dealing with recognizers */
public final class RecognizerUtils {

	/**
	 * Creates an empty recognizer that has no patterns or transitions.
	 *
	 * In almost all situations, we do not want to use this recognizer directly. Instead, patterns and transitions are
	 * constructed on top of it.
	 *
	 * If you get a recognizer via this method, and you use it somehow (including returning it from a recognizer
	 * resolve function), it will never recognize anything.
	 */
	static <STATE extends Enum<STATE>> RecognizerBase<STATE> emptyRecognizer() {
		return new RecognizerBase<>() {
			@Override
			protected String getRecognizerStringRepresentation() {
				return "empty";
			}
		};
	}

	/**
	 * Creates a recognizer for a whole set of patterns, in the given builder-function, called {@link RecognizerBuilder#build(RecognizerBase)}.
	 *
	 * The patterns are built on top of an empty recognizer, which is returned.
	 */
	public static <STATE extends Enum<STATE>> RecognizerBase<STATE> createRecognizer(RecognizerBuilder<STATE> builder) {
		RecognizerBase<STATE> start = emptyRecognizer();
		builder.build(start);
		// The start recognizer itself is returned, not the last pattern the builder chained onto
		// it, so callers always get the entry point of the whole set.
		return start;
	}

	/**
	 * Simply forwards to {@link INameResolver#resolveName(ParserState, List, int, boolean)} after making sure
	 * that the given {@link INameResolver} is not null. A null resolver is replaced by {@link INameResolver#noName()}.
	 */
	public static String resolveShallowEntityName(List<IToken> tokens, ParserState<?> parserState, int startOffset, INameResolver nameResolver, boolean extractStringContent) {
		// The supplier runs only when the resolver is null, so the fallback is never created for a
		// non-null resolver.
		return Objects.requireNonNullElseGet(nameResolver, INameResolver::noName).resolveName(parserState, tokens, startOffset, extractStringContent);
	}

	/**
	 * Callback function (lambda) for constructing a whole set of patterns, used in
	 * {@link RecognizerUtils#createRecognizer(RecognizerBuilder)}.
	 */
	@FunctionalInterface
	public interface RecognizerBuilder<STATE extends Enum<STATE>> {
		/**
		 * Constructs a whole set of patterns on top of the given {@link RecognizerBase}, which must at least be the start
		 * of the whole set of patterns.
		 */
		void build(RecognizerBase<STATE> start);
	}

	// static-only class
	private RecognizerUtils() {
		// Throwing instead of leaving the body empty also blocks instantiation through reflection,
		// which could otherwise bypass the private access.
		throw new UtilsInstantiationNotSupportedException();
	}

}
