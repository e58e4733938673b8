package eu.galriro.check.framework.preprocessor.swift;

import com.google.common.base.Preconditions;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NonNull;

public class SwiftPreprocessor implements IPreprocessor {

  private static final Logger LOGGER = LogManager.getLogger();
  private final SwiftCompilerControlConfig config;

  /**
   * Creates a new instance of SwiftPreprocessor with the given configuration.
   * 
   * @param config  The configuration for the Swift compiler control. Must not be {@code null}.
   */
  public SwiftPreprocessor(@NonNull SwiftCompilerControlConfig config) {
    Preconditions.checkNotNull(config);
    this.config = config;
  }

  /** Creates a preprocessor using an empty configuration. */
  public static SwiftPreprocessor emptyConfigPreprocessor() {
    return new SwiftPreprocessor(SwiftCompilerControlConfig.emptyConfig());
  }

  /**
   * Compute token replacements of inactive conditional compilation blocks.
   *
   * @param uniformPath The unique identifier to identify the original source where the tokens
   *                    belong to. Used for logging purposes.
   * @param tokens      The tokens to analyze. Must not be {@code null}.
   *
   * @return The (collected) token replacements to apply.
   * @see #preprocess(String, List) for the full preprocessing with already replaced tokens.
   */
  public @NonNull List<PreprocessorTokenReplacement> computeReplacements(String uniformPath,
                                                                         @NonNull List<IToken> tokens) {
    var results = new ArrayList<PreprocessorTokenReplacement>();

    int tokenIndex = 0;
    while (tokenIndex < tokens.size()) {
      var token = tokens.get(tokenIndex);
      // Only outermost '#if' tokens start a block here; nested blocks inside are left to
      // processBlock.
      if (!SwiftCompilerControlStatements.isIf(token)) {
        tokenIndex++;
        continue;
      }

      try {
        var processBlockResult = ConditionalCompilationBlockProcessor.processBlock(
            tokens, tokenIndex, config);
        results.addAll(processBlockResult.deletions());
        // exclude processed deletion tokens
        tokenIndex = processBlockResult.lastRemovalEndIndex();
      } catch (Exception error) {
        // One bad block is logged and then skipped. Scanning goes on from the next token, so any
        // nested '#if' inside it may still be processed on its own.
        LOGGER.warn(
          "Swift conditional compilation block ('{}') could not be processed at '{}:{}'. "
            + "Attempting to continue, but processing will be incomplete.",
          token.getText(),
          uniformPath,
          token.getLineNumber() + 1,
          error
        );
      }
      tokenIndex++;
    }

    return results;
  }

  @Override
  public @NonNull List<IToken> preprocess(String uniformPath, @NonNull List<IToken> tokens) {
    // The replacements are computed on the original tokens and then applied in a single pass, so
    // all indices refer to the unmodified list.
    return CPreprocessingUtils.applyReplacements(computeReplacements(uniformPath, tokens), tokens);
  }
}
