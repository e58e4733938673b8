package eu.galriro.check.framework.preprocessor.swift;

import com.google.common.base.Preconditions;

import eu.galriro.check.framework.preprocessor.swift.platformconditions.SwiftPlatformConditions;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.lib.commons.string.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Unmodifiable;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * This class represents the configuration for the Swift compiler control directives.
 */
public class SwiftCompilerControlConfig {

  /** The logger instance. */
  private static final Logger LOGGER = LogManager.getLogger();

  /** The possible conditions the platform condition should be compared with. */
  private final @NonNull @Unmodifiable Map<String, Set<Object>> platformConditions;

  /** The custom compile time flags to enable. */
  private final @NonNull @Unmodifiable Set<String> customFlags;

  /** Creates a new configuration based on the given entries. */
  private SwiftCompilerControlConfig(
      @NonNull Map<String, Set<Object>> platformConditions,
      @NonNull Set<String> customFlags
  ) {
    Preconditions.checkNotNull(platformConditions);
    Preconditions.checkNotNull(customFlags);
    this.platformConditions = platformConditions;
    this.customFlags = customFlags;
  }

  /** Returns an empty configuration, i.e., without platform conditions and custom flags. */
  @Contract(" -> new")
  public static @NonNull SwiftCompilerControlConfig emptyConfig() {
    return new SwiftCompilerControlConfig(Collections.emptyMap(), Collections.emptySet());
  }

  /**
   * Creates a new configuration from a string containing the platform conditions and a string
   * containing a list of custom flags, separated by comma or newline. Parsing failures are logged
   * and lead to an empty set of conditions or flags, respectively.
   *
   * @param globalConfig Contains the platform conditions configuration.
   * @param customFlags  Contains a list of custom flags, separated by comma or newline.
   */
  @Contract("_, _ -> new")
  public static @NonNull SwiftCompilerControlConfig fromStringOptions(
      @Nullable String globalConfig,
      @Nullable String customFlags) {
    // This stays empty if parsing throws, so one bad option leaves the other options still usable.
    Map<String, Set<Object>> parsedPlatformConditions = Collections.emptyMap();
    try {
      parsedPlatformConditions = SwiftPlatformConditions.parseConfig(globalConfig);
    } catch (Exception e) {
      LOGGER.error(
          "Swift platform conditions configuration: Parsing failed: {}. "
              + "Continuing anyway, but processing will be incomplete.",
          e.getMessage(), e);
    }

    Set<String> parsedCustomFlags = Collections.emptySet();
    try {
      parsedCustomFlags = parseCustomFlags(customFlags);
    } catch (Exception e) {
      LOGGER.error(
          "Swift custom conditional compilation flags configuration: Parsing failed: {}. "
              + "Continuing anyway, but processing will be incomplete.",
          e.getMessage(), e);
    }

    return new SwiftCompilerControlConfig(parsedPlatformConditions, parsedCustomFlags);
  }

  /** Returns a set of custom flags from the custom flags given as a string. */
  @Contract("_ -> new")
  private static @NonNull Set<String> parseCustomFlags(@Nullable String unparsedCustomFlags) {
    if (StringUtils.isEmpty(unparsedCustomFlags)) {
      return Collections.emptySet();
    }
    // Splits on both comma and newline; for example, "A, B\nA" gives the set {A, B}. Entries are
    // trimmed before empty ones are dropped, so whitespace-only entries are dropped too.
    List<String> splitFlags = StringUtils.splitToList(unparsedCustomFlags, "[,\n]").stream()
        .map(String::trim)
        .filter(Predicate.not(StringUtils::isEmpty))
        .toList();

    // A HashSet is used so that duplicate flags collapse to one entry.
    return new HashSet<>(splitFlags);
  }

  /**
   * Returns the platform condition values for the given condition or an empty set if none is set.
   */
  public @NonNull @Unmodifiable Set<Object> getPlatformConditionValues(@NonNull String condition) {
    // Unknown conditions return an empty set, which evaluatePlatformCondition treats as false.
    return platformConditions.getOrDefault(condition, Collections.emptySet());
  }

  /** Returns whether the custom flag is enabled. */
  public boolean isCustomFlagEnabled(@NonNull String customFlag) {
    return customFlags.contains(customFlag);
  }

  /** Returns the number of custom conditional compilation flags configured in this config. */
  public int getNumberOfCustomFlags() {
    return customFlags.size();
  }

  /** Returns the number of platform conditions configured in this config. */
  public int getNumberOfPlatformConditions() {
    return platformConditions.size();
  }
}
