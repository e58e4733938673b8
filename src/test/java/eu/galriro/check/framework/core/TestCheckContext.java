/*
 * Provides a minimal ICheckContext for check tests. It has a fixed language and list of root
 * entities, the fixed uniform path "src/File", work items from a public map, and findings stored
 * as strings. Tests build entities with the static entity helper, pass the roots to the
 * constructor, set the context on a check, execute it and compare findings. Every other member
 * throws UnsupportedOperationException, so a check that needs tokens, text, type resolution,
 * Clang, Simulink, metadata or preprocessor data fails here.
 */
package eu.galriro.check.framework.core;

import com.teamscale.index.metadata.IFileMetadata;
import com.teamscale.wia.TeamscaleIssue;

import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.util.clang.ClangTranslationUnitWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.conqat.engine.commons.findings.location.TextRegionLocation;
import org.conqat.lib.commons.collections.UnmodifiableList;
import org.conqat.lib.commons.uniformpath.UniformPath;

/**
 * A check context for tests: one file with the given language and entities, work items by uniform path, and the
 * stored findings as "message path:startLine-endLine [startOffset,endOffset]".
 */
public class TestCheckContext implements ICheckContext {

	/** The stored findings. */
	public final List<String> findings = new ArrayList<>();

	/** The work items by uniform path. */
	public final Map<UniformPath, TeamscaleIssue> workItems = new HashMap<>();

	private final ELanguage language;
	/**
	 * The caller's list is kept as given and wrapped anew on each syntax-tree request.
	 */
	private final List<ShallowEntity> entities;

	/** Constructor. */
	public TestCheckContext(ELanguage language, List<ShallowEntity> entities) {
		this.language = language;
		this.entities = entities;
	}

	/** Returns an entity over the tokens [start, end), added as a child of the parent if one is given. */
	public static ShallowEntity entity(ShallowEntity parent, EShallowEntityType type, String subtype, String name,
			List<IToken> tokens, int start, int end) {
		// The end index is set separately and is exclusive, so the entity covers tokens start to
		// end minus one.
		ShallowEntity entity = new ShallowEntity(type, subtype, name, tokens, start);
		entity.setEndTokenIndex(end);
		// An entity without a parent is a root, and it is reported only if it is passed to the
		// constructor.
		if (parent != null) {
			parent.addChild(entity);
		}
		return entity;
	}

	@Override
	public void storeFinding(String message, TextRegionLocation location) {
		// The location's string form supplies the "path:startLine-endLine [startOffset,endOffset]"
		// part that the tests compare.
		findings.add(message + " " + location);
	}

	@Override
	public ELanguage getLanguage() {
		return language;
	}

	@Override
	public String getUniformPath() {
		// Matches the path the tests scan their tokens with, so findings and context agree on the
		// file.
		return "src/File";
	}

	@Override
	public UnmodifiableList<ShallowEntity> getAbstractSyntaxTree(ECodeViewOption codeViewOption) {
		// The code view option is ignored, so every view sees the same roots.
		return new UnmodifiableList<>(entities);
	}

	@Override
	public Optional<TeamscaleIssue> getWorkItemForUniformPath(UniformPath uniformPath) {
		// An empty Optional is returned when no work item was put into the map for that path.
		return Optional.ofNullable(workItems.get(uniformPath));
	}

	@Override
	public UnmodifiableList<IToken> getTokens(ECodeViewOption codeViewOption) {
		// Like the members below it, this throws, so any check that relies on it cannot be run
		// with this context.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getTextContent(ECodeViewOption.ETextViewOption textViewOption) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ShallowEntity getRootEntity(ECodeViewOption codeViewOption) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ITypeResolution getTypeResolution(ECodeViewOption codeViewOption) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ClangTranslationUnitWrapper getClangTranslationUnitWrapper() {
		throw new UnsupportedOperationException();
	}

	@Override
	public SimulinkElementContext getSimulinkContext() {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<IFileMetadata> getAllMetadataForCurrentFile() {
		throw new UnsupportedOperationException();
	}

	@Override
	public <T extends IFileMetadata> Optional<T> getMetadataOfType(Class<T> metadataType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<PreprocessorTokenReplacement> getPreprocessorExpansions() {
		throw new UnsupportedOperationException();
	}
}
