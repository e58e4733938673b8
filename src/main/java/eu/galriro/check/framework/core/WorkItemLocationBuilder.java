/*
 * Builds finding locations inside a parsed work item: the whole item, one named attribute, or a
 * text region inside a test step's action or expected text. Attributes are looked up among the
 * work item entity's attribute children by case-insensitive name. If no name matches, the lookup
 * falls back to the parallel additionalFieldNames/additionalFieldValues arrays, matched by
 * position. Callers pass offsets relative to the field text; each is paired with a raw value taken
 * from the entity or token start, and LineOffsetConverter derives the lines. Test-step requests go
 * from the public forTestStep to the step entity, then to its string literal token, and end in the
 * static forTestStepRaw.
 */
package eu.galriro.check.framework.core;

import com.teamscale.wia.ManualTestCase;

import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.languages.wia.WorkItemShallowParser;
import eu.galriro.check.framework.util.tokens.WiaTokenUtils;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;

import org.conqat.engine.commons.findings.location.ManualTestCaseTextRegionLocation;
import org.conqat.engine.commons.findings.location.TeamscaleIssueFieldLocation;
import org.conqat.engine.commons.findings.location.TeamscaleIssueLocation;
import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.collections.UnmodifiableList;
import org.conqat.lib.commons.collections.UnmodifiableListIterator;
import org.conqat.lib.commons.string.LineOffsetConverter;
import org.jspecify.annotations.NonNull;

/**
 * Offers convenience methods to create locations within a work item (attribute):
 * 
 * <ul>
 * <li>{@link #forAttribute(String, String)} and
 * {@link #forAttribute(String, String, int, int)} creates
 * {@link TeamscaleIssueFieldLocation}s for work item attributes</li>
 * <li>{@link #forTestStep(ManualTestCase, TestStep, int, int, boolean)} for
 * creating {@link ManualTestCaseTextRegionLocation}s for individual content
 * within testSteps attribute</li>
 * </ul>
 */
public class WorkItemLocationBuilder extends LocationBuilder {

    /**
     * Root entity whose attribute children are searched by every lookup; it also appears in the
     * error text when a step entity is missing.
     */
    private final ShallowEntity workItemEntity;
    /**
     * Passed unchanged into every location this builder creates.
     */
    private final String workItemId;

    /** Constructor */
    public WorkItemLocationBuilder(LocationBuilderBase locationBuilderWithoutDefaultView,
            ECodeViewOption.ETextViewOption defaultTextView, ShallowEntity workItemEntity, String workItemId) {
        super(locationBuilderWithoutDefaultView, defaultTextView);
        this.workItemEntity = workItemEntity;
        this.workItemId = workItemId;
    }

    /**
     * Creates a {@link TeamscaleIssueLocation} for the whole work item (no
     * line/column info)
     */
    public Optional<TeamscaleIssueLocation> forWorkItem() {
        // The Optional is never empty here; no parsing is done because the location carries no
        // offsets or lines.
        return Optional.of(new TeamscaleIssueLocation(uniformPath, workItemId));
    }

    /**
     * Returns a {@link TeamscaleIssueFieldLocation} for the attribute with given
     * name covering the whole attribute.
     * 
     * @throws NoSuchElementException
     *             if no attribute entity with name can be found.
     */
	public @NonNull Optional<TeamscaleIssueFieldLocation> forAttribute(String attributeName, String attributeText) {
        // The end offset is inclusive, so it is the last character index; for "abc" the region is
        // 0..2.
        return forAttribute(attributeName, attributeText,
                0, attributeText.length() - 1);
    }

    /**
     * Creates a {@link TeamscaleIssueFieldLocation} for the attribute with given
     * name, where the given <code>fieldBeginOffset</code> and
     * <code>fieldEndOffset</code> are the (inclusive) begin and end offset
     * relative to the attribute entity start.
     * 
     * @throws NoSuchElementException
     *             if no attribute entity with name can be found.
     */
    public Optional<TeamscaleIssueFieldLocation> forAttribute(String attributeName,
            String attributeText, int fieldBeginOffset, int fieldEndOffset) {
	    // Done first, so an unknown attribute throws before any offset or line work.
	    ShallowEntity attributeEntity = findAttributeEntity(attributeName);

        // Lines are counted in the attributeText passed in, not in the entity, so the caller's
        // text must be the same text the offsets refer to.
        LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(attributeText);
		int fieldStartLine = lineOffsetConverter.getLine(fieldBeginOffset);
		int fieldEndLine = lineOffsetConverter.getLine(fieldEndOffset);

		// Each RawAndFieldSpecific pairs an absolute value in the work item with the
		// field-relative one. For example, an entity starting at 500 with fieldBeginOffset 3 gives
		// raw 503 and field 3. The raw lines are the entity's start and end lines, not shifted by
		// the field lines.
		return Optional.of(new TeamscaleIssueFieldLocation(uniformPath, workItemId,
		        new TeamscaleIssueFieldLocation.RawAndFieldSpecific(attributeEntity.getStartOffset() + fieldBeginOffset,
                        fieldBeginOffset),
                new TeamscaleIssueFieldLocation.RawAndFieldSpecific(attributeEntity.getStartOffset() + fieldEndOffset,
                        fieldEndOffset),
                new TeamscaleIssueFieldLocation.RawAndFieldSpecific(attributeEntity.getStartLine(), fieldStartLine),
                new TeamscaleIssueFieldLocation.RawAndFieldSpecific(attributeEntity.getEndLine(), fieldEndLine), attributeName));
    }

    /**
     * Creates a {@link ManualTestCaseTextRegionLocation} for
     * {@link TestStep#getAction()}/{@link TestStep#getExpected()}.
     * 
     * @param fieldBeginOffset
     *            Field begin offset relative to begin of string literal for
     *            type (action or expected).
     * @param fieldEndOffset
     *            Field end offset (inclusive) relative to begin of string
     *            literal for type (action or expected).
     */
    public Optional<ManualTestCaseTextRegionLocation> forTestStep(
			ManualTestCase testCase, ManualTestCase.TestStep testStep,
			int fieldBeginOffset, int fieldEndOffset, boolean stepAction) {
        // indexOf yields the first step equal to testStep, so among equal steps the earliest
        // position is used.
        int stepIndex = testCase.getTestSteps().indexOf(testStep);
        if (stepIndex < 0) {
            throw new IllegalArgumentException(
                    String.format("Test step %s is not included in test case %s", testStep, testCase));
        }
        // The same index later selects the child of the parsed testSteps entity, so the list order
        // and the parsed child order must agree.
        return forTestStep(fieldBeginOffset, fieldEndOffset, stepIndex, stepAction);
    }
	
	private Optional<ManualTestCaseTextRegionLocation> forTestStep(
			int fieldBeginOffset, int fieldEndOffset, int stepIndex,
			boolean stepAction) {
        // Step index errors surface here, and so does a step that has no matching action or
        // non-action child.
        ShallowEntity stepEntity = findTestStepEntity(stepIndex, stepAction);

        // The action/expected entity must wrap exactly one attribute child, whose own start tokens
        // contain the quoted text.
        List<ShallowEntity> children = stepEntity.getChildrenOfType(EShallowEntityType.ATTRIBUTE);
        CCSMAssert.isTrue(children.size() == 1, () -> String
                .format("Expected 1 child of step entity but found %d for entity: %s", children.size(), stepEntity));

        // The first string literal among the start tokens is taken as the step text; a negative
        // index means none was found, and the next assertion fails.
        int tokenIndex = TokenStreamUtils.firstTokenMatching(children.get(0).ownStartTokens(),
                ETokenType.STRING_LITERAL);
        CCSMAssert.isTrue(tokenIndex >= 0, "Cannot find action/check token within step");

        IToken stepToken = children.get(0).ownStartTokens().get(tokenIndex);

        return forTestStepToken(stepToken, stepIndex, fieldBeginOffset, fieldEndOffset, stepAction);
	}

	/**
	 * Creates a {@link ManualTestCaseTextRegionLocation} for testStep
	 * offsets/lines relative to action/expected section.
	 */
    private Optional<ManualTestCaseTextRegionLocation> forTestStepToken(IToken token, int stepIndex,
            int fieldBeginOffset, int fieldEndOffset, boolean stepAction) {

        // The quote removal and the +1 offset later both depend on this being a quoted literal.
        CCSMAssert.isTrue(token.getType() == ETokenType.STRING_LITERAL,
                () -> String.format("Expected STRING_LITERAL token but got: %s with text '%s'", token.getType(),
                        token.getText()));

        // Quotes are stripped so that field offsets and lines are counted within the literal's
        // content, matching the caller's view of the action or expected text.
        String text = WiaTokenUtils.removeStringQuotes(token.getText());
		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(text);
        int fieldBeginLine = lineOffsetConverter.getLine(fieldBeginOffset);
        int fieldEndLine = lineOffsetConverter.getLine(fieldEndOffset);

        return Optional
                .of(forTestStepTokenRaw(token, uniformPath, workItemId, stepIndex, fieldBeginOffset, fieldEndOffset,
                        fieldBeginLine, fieldEndLine, stepAction));
    }

    /**
     * Creates a {@link ManualTestCaseTextRegionLocation} for testStep
     * offsets/lines relative to action/expected section.
     */
    public static ManualTestCaseTextRegionLocation forTestStepRaw(String uniformPath, String workItemId, int stepIndex,
            int rawTextFieldBeginOffset, int rawTextFieldBeginLine, int fieldBeginOffset, int fieldEndOffset,
            int fieldBeginLine, int fieldEndLine, boolean stepAction) {

        // The single-step form passes the same index and action flag as both start and end of the
        // region.
        return forTestStepRaw(uniformPath, workItemId, stepIndex, stepAction, stepIndex, stepAction,
                rawTextFieldBeginOffset, rawTextFieldBeginLine, fieldBeginOffset, fieldEndOffset, fieldBeginLine,
                fieldEndLine);
    }

    /**
     * Creates a {@link ManualTestCaseTextRegionLocation} for testStep
     * offsets/lines relative to action/expected section.
     */
    public static ManualTestCaseTextRegionLocation forTestStepRaw(String uniformPath, String workItemId,
            int startStepIndex, boolean startStepAction, int endStepIndex, boolean endStepAction,
            int rawTextFieldBeginOffset, int rawTextFieldBeginLine, int fieldBeginOffset, int fieldEndOffset,
            int fieldBeginLine, int fieldEndLine) {

        // The raw offsets are the content start plus the field offsets. Both raw lines are
        // rawTextFieldBeginLine and are not moved by the field lines. The attribute name is fixed
        // to "testSteps".
        return new ManualTestCaseTextRegionLocation(uniformPath, workItemId,
                new TeamscaleIssueFieldLocation.RawAndFieldSpecific(rawTextFieldBeginOffset + fieldBeginOffset, fieldBeginOffset),
                new TeamscaleIssueFieldLocation.RawAndFieldSpecific(rawTextFieldBeginOffset + fieldEndOffset, fieldEndOffset),
                new TeamscaleIssueFieldLocation.RawAndFieldSpecific(rawTextFieldBeginLine, fieldBeginLine),
                new TeamscaleIssueFieldLocation.RawAndFieldSpecific(rawTextFieldBeginLine, fieldEndLine),
                startStepIndex, startStepAction, endStepIndex, endStepAction, "testSteps", null);
	}

	/**
     * Creates a {@link ManualTestCaseTextRegionLocation} for
     * {@link TestStep} and field offset/lines
     */
	private static ManualTestCaseTextRegionLocation forTestStepTokenRaw(IToken token, String uniformPath,
            String workItemId, int stepIndex, int fieldBeginOffset, int fieldEndOffset, int fieldBeginLine,
            int fieldEndLine, boolean stepAction) {
        // The offset +1 skips the opening quote, so field offset 0 maps to the first content
        // character: a token at 120 and field offset 4 give raw offset 125. The token's line
        // number is passed increased by one.
        return forTestStepRaw(uniformPath, workItemId, stepIndex, token.getOffset() + 1, token.getLineNumber() + 1,
                fieldBeginOffset, fieldEndOffset, fieldBeginLine, fieldEndLine, stepAction);
	}

	/**
	 * Finds the action (or, if <code>action</code> is false, the non-action)
	 * entity of the test step with given index.
	 * 
	 * @throws IllegalStateException
	 *             if no such entity can be found within the test step.
	 */
    private ShallowEntity findTestStepEntity(int stepIndex, boolean action) {
        // Test steps are stored under this attribute name; the lookup is case-insensitive like
        // other attributes.
        String attributeName = "testSteps";
        ShallowEntity testStepsEntity = findAttributeEntity(attributeName);

        // Children of the testSteps value are steps in order; an index beyond them makes the list
        // access throw.
        ShallowEntity testStepEntity = testStepsEntity.getChildren().get(stepIndex);
	    // Returns the first child whose "is named action" test equals the flag. With action false,
	    // that is the first child not named "action".
	    for (ShallowEntity actionOrCheck : testStepEntity.getChildren()) {
	        if ("action".equals(actionOrCheck.getName())
	                == action) {
	            return actionOrCheck;
	        }
	    }

        // Reached when no child matches, for instance a step that has only an action child while
        // the expected text is requested.
        throw new IllegalStateException(
                String.format(
                        "Unable to find test step entity for step %d, action (%s) in root entity %s",
                        stepIndex, action, workItemEntity));
	}

    /**
     * Finds {@link ShallowEntity} for attribute with given attribute name that is
     * direct child of the entity.
     * 
     * @throws NoSuchElementException
     *             if no attribute entity with name can be found.
     */
    private ShallowEntity findAttributeEntity(String attributeName) {
        // This list is reused by the additional-field fallback, which looks up the names and
        // values arrays among the same children.
        List<ShallowEntity> candidates = workItemEntity.getChildrenOfType(WorkItemShallowParser.ATTRIBUTE_TYPE);

        for (ShallowEntity workItemAttributeEntity : candidates) {
            String attributeEntityName = workItemAttributeEntity.getName();
            // Case-insensitive, and the first matching attribute wins if names repeat.
            if (attributeName.equalsIgnoreCase(attributeEntityName)) {
                // The attribute entity wraps a single value entity. That value is returned
                // instead, so forAttribute uses the value's offsets and lines.
                CCSMAssert.isTrue(workItemAttributeEntity.getChildren().size() == 1,
                        "Expected test steps entity to have exactly one child");

                return workItemAttributeEntity.getChildren().get(0);
            }
        }

        // Runs only when no direct attribute matched; custom fields are kept in the parallel
        // names/values arrays.
        ShallowEntity entity = findAdditionalFieldEntity(attributeName, candidates);
        if (entity != null) {
			return entity;
		}

        // Reached only when the name is also absent from additionalFieldNames; a missing names or
        // values entity throws IllegalStateException earlier instead.
        throw new NoSuchElementException("Unable to find attribute entity for attribute: " + attributeName);
    }

	private ShallowEntity findAdditionalFieldEntity(String attributeName,
			List<ShallowEntity> candidates) {
		// A negative index means the name is not listed among the additional field names.
		int additionalFieldIndex = getAdditionalFieldIndex(attributeName, candidates);
		if (additionalFieldIndex < 0) {
			return null;
		}

		return getAdditionalFieldValueEntity(candidates, additionalFieldIndex);
	}

	private static int getAdditionalFieldIndex(String attributeName,
            List<ShallowEntity> candidates) {
        // If additionalFieldNames is absent, this throws IllegalStateException even when the
        // caller just asked for an unknown attribute.
        ShallowEntity additionalFieldNamesEntity = candidates.stream()
                .filter(candidate -> "additionalFieldNames".equalsIgnoreCase(candidate.getName())).findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "Unable to find additional field names entity within: " + candidates));

        // The names attribute must hold one META array entity whose children are the individual
        // name entries.
        CCSMAssert.isTrue(
                additionalFieldNamesEntity.getChildren().size() == 1 && additionalFieldNamesEntity.getChildren()
                        .get(0).getType() == EShallowEntityType.META,
                "Expected additional field names entity to have exactly one child (META: array)");

        UnmodifiableListIterator<ShallowEntity> fieldNamesIterator = additionalFieldNamesEntity.getChildren().get(0)
                .getChildren().listIterator();
        while (fieldNamesIterator.hasNext()) {
            ShallowEntity additionalFieldNameEntity = fieldNamesIterator.next();
            if (attributeName.equalsIgnoreCase(additionalFieldNameEntity.getName())) {
				// previousIndex after next() is the index of the element just returned; for names
				// [a, b, c] and "B" the match on b yields 1.
				return fieldNamesIterator.previousIndex();
			}
        }
		// Callers read -1 as "not an additional field".
		return -1;
	}

	private static ShallowEntity getAdditionalFieldValueEntity(
			List<ShallowEntity> candidates, int additionalFieldIndex) {
        ShallowEntity additionalFieldValuesEntity = candidates.stream()
                .filter(candidate -> "additionalFieldValues".equalsIgnoreCase(candidate.getName())).findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "Unable to find additional field values entity within: " + candidates));
        // The values attribute must have the same one-META-array shape as the names attribute.
        CCSMAssert.isTrue(
                additionalFieldValuesEntity.getChildren().size() == 1 && additionalFieldValuesEntity.getChildren()
                        .get(0).getType() == EShallowEntityType.META,
                "Expected additional field values entity to have exactly one child (META: array)");

        UnmodifiableList<ShallowEntity> additionalFieldValues = additionalFieldValuesEntity.getChildren().get(0)
                .getChildren();
        // The arrays are matched by position, so name index 1 needs at least two values; fewer
        // entries fail this assertion.
        CCSMAssert.isTrue(additionalFieldValues.size() > additionalFieldIndex, () -> String.format(
                "Expected additional field value with index %d but has only %d elements: %s", additionalFieldIndex,
                additionalFieldValues.size(), additionalFieldValues));
        // Returns the value entry itself, so its offsets and lines, not those of the enclosing
        // attribute, become the field location.
        return additionalFieldValues.get(additionalFieldIndex);
	}
}
