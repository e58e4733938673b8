package eu.galriro.check.framework.core.registry;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.option.FieldAnnotationBasedCheckOption;
import eu.galriro.check.framework.core.option.ICheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.typetracker.TypeTrackerFactory;
import eu.galriro.check.util.clang.ClangUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.SequencedMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.filesystem.FileSystemUtils;
import org.conqat.lib.commons.reflect.ReflectionUtils;
import org.conqat.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Loading checks from an annotation and their possible Check Options.
 */
public class CheckLoader {

  private static final Logger LOGGER = LogManager.getLogger();

  private final Class<?> checkClass;

  /**
   * Instances are created only through loadFromClass, which wraps every failure of load().
   */
  private CheckLoader(Class<?> checkClass) {
    CCSMAssert.isNotNull(checkClass);
    this.checkClass = checkClass;
  }

  private @Nullable CheckInfo load() throws CheckException {
    Check checkAnnotation = checkClass.getAnnotation(Check.class);
    if (checkAnnotation == null) {
      return null;
    }
    if (!languagesSupportParameters(checkAnnotation.languages(), checkAnnotation.parameters())) {
      throw new CheckException("Unsupported parameters!");
    }

    CheckMapping ruleEnablementItem = CheckMappingUtils.loadRuleEnablementForClass(checkClass, checkAnnotation);
    // A null enablement means the check is skipped, not that loading failed.
    if (ruleEnablementItem.defaultEnablement == null) {
      return null;
    }

    String checkDescription = loadCheckDescription(checkClass, checkAnnotation);

    // This instance is used only to read option default values from its fields and to ask for
    // additional options.
    CheckImplementationBase dummyInstance = CheckImplementationBase.createInstance(checkClass);

    return new CheckInfo(checkClass, ruleEnablementItem.checkId,
        ruleEnablementItem.getReadableCheckName(), checkDescription, ruleEnablementItem.group,
        ruleEnablementItem.category, ruleEnablementItem.defaultEnablement, checkAnnotation.languages(),
        checkAnnotation.parameters(), checkAnnotation.target(), checkAnnotation.phases(),
        loadOptions(ruleEnablementItem, dummyInstance)
    );
  }

  /**
   * CLANG needs only one Clang-enabled language among those declared. Every other parameter must
   * be supported by every declared language. An empty parameter array returns true. With an empty
   * language array, CLANG fails while the other parameters pass.
   */
  private static boolean languagesSupportParameters(ELanguage[] languages, ECheckParameter[] parameters) {
    for (ECheckParameter parameter : parameters) {
      if (parameter == ECheckParameter.CLANG) {
        // for CLANG, at least one of the languages must be Clang-enabled
        if (CollectionUtils.intersectionSet(ClangUtils.CLANG_ENABLED_LANGUAGES,
            Arrays.asList(languages)).isEmpty()) {
          return false;
        }
      } else {
        for (ELanguage language : languages) {
          if (!languageSupportParameter(language, parameter)) {
            return false;
          }
        }
      }
    }
    return true;
  }

  private static boolean languageSupportParameter(ELanguage language, ECheckParameter parameter) {
    if (parameter == ECheckParameter.ABSTRACT_SYNTAX_TREE) {
      return ShallowParserFactory.supportsLanguage(language);
    }
    if (parameter == ECheckParameter.TYPE_RESOLUTION) {
      return TypeTrackerFactory.supportsLanguage(language);
    }
    // Any other parameter is reported as unsupported, so languagesSupportParameters rejects it for
    // any non-empty language list.
    return false;
  }

  private static SequencedMap<String, ICheckOption<?>> loadOptions(CheckMapping checkMapping,
      CheckImplementationBase dummyInstance) throws CheckException {
    // Field-based options come first and additional options after them. The LinkedHashMap keeps
    // that order in the result.
    List<ICheckOption<?>> options = new ArrayList<>();
    options.addAll(getFieldBasedOptions(dummyInstance));
    options.addAll(getAdditionalOptions(checkMapping, dummyInstance));

    SequencedMap<String, ICheckOption<?>> result = new LinkedHashMap<>();

    for (ICheckOption<?> option : options) {
      // A non-null return from put means the name was already taken, either by another field or by
      // an additional option.
      if (result.put(option.getName(), option) != null) {
        throw new CheckException("Check " + dummyInstance.getClass().getName() + " has duplicated option: " +
            option.getName());
      }
    }
    return result;
  }

  private static List<ICheckOption<?>> getFieldBasedOptions(CheckImplementationBase dummyInstance) throws CheckException {
    List<ICheckOption<?>> options = new ArrayList<>();
    for (Field field : ReflectionUtils.getAllFields(dummyInstance.getClass())) {
      ICheckOption<?> option = getOptionFromField(field, dummyInstance);
      if (option != null) {
        options.add(option);
      }
    }
    return options;
  }

  private static List<ICheckOption<?>> getAdditionalOptions(CheckMapping checkMapping, CheckImplementationBase dummyInstance) {
    return dummyInstance.getAdditionalOptions(checkMapping.getReadableCheckName());
  }

  /**
   * Loads the checkDescription either from the annotation or from an md-file.
   * <p>
   * Internal checks should store their descriptions in md-files, while custom checks should use the
   * annotation.
   */
  private static String loadCheckDescription(Class<?> checkClass, Check checkAnnotation) {
    // Whether a check is internal depends only on its package name.
    boolean isInternalCheck = CheckMappingUtils.checkShouldHaveEntryInCheckMappings(checkClass);
    return loadCheckDescription(checkClass, checkAnnotation,
        getCheckDescriptionFilename(checkAnnotation, isInternalCheck), isInternalCheck);
  }

  private static String getCheckDescriptionFilename(Check checkAnnotation, boolean isInternalCheck) {
    String filename;
    // Internal checks name the file after their annotation id and custom checks after their name.
    // Both go through toValidFileName and get ".md" appended.
    if (isInternalCheck) {
      filename = FileSystemUtils.toValidFileName(checkAnnotation.id());
    } else {
      filename = FileSystemUtils.toValidFileName(checkAnnotation.name());
    }
    return filename + ".md";
  }

  /**
   * Loads the checkDescription either from the annotation or from an md-file.
   * <p>
   * If there are both descriptions - from annotation and from file - it gives priority to the
   * description from the file.
   */
  private static String loadCheckDescription(Class<?> checkClass, Check checkAnnotation,
      String fileName, boolean isInternalCheck) {
    String descriptionFromFile = CheckDescriptionLoader.getCheckDescription(checkClass, fileName).orElse(null);
    String descriptionFromAnnotation = checkAnnotation.description();

    // A file description that is missing or empty counts as absent, and the annotation text is
    // used instead.
    if (!StringUtils.isEmpty(descriptionFromFile)) {
      if (!StringUtils.isEmpty(descriptionFromAnnotation)) {
        LOGGER.warn("Check has both a description in "
            + "the annotation and in the Markdown file " + fileName + ". "
            + "The description from the annotation will be " + "overwritten, so you "
            + "may want to remove it.");
      }
      return descriptionFromFile;
    }

    if (isInternalCheck) {
      LOGGER.warn("Internal checks should have their "
          + "descriptions in separate Markdown files. "
          + "No description file found " + "with the name " + fileName + ".");
    }
    // The annotation description may itself be empty. It is still returned, and only internal
    // checks log a warning.
    return descriptionFromAnnotation;
  }

  private static ICheckOption<?> getOptionFromField(Field field, CheckImplementationBase dummyInstance) throws CheckException {
    // Access is enabled before the read so that private option fields can provide their defaults.
    field.setAccessible(true);
    CheckOption annotation = field.getAnnotation(CheckOption.class);
    if (annotation == null) {
      return null;
    }
    try {
      Object defaultValue = field.get(dummyInstance);
      if (defaultValue == null) {
        // Note: getOptionFromField() is always called on instances, so field.get(dummyInstance) must not be null.
        // We only allow non-null default values so we don't have to handle nulls in several places.
        throw new CheckException(
            "Check " + dummyInstance.getClass().getName() + " must have default values for options.");
      }

      Class<?> type = field.getType();
      // Primitive field types are resolved to another class before the option is built, since the
      // default value read through field.get is a boxed object.
      if (type.isPrimitive()) {
        type = ReflectionUtils.resolvePrimitiveClass(type);
      }

      return new FieldAnnotationBasedCheckOption<>(annotation, field, defaultValue, type);
    } catch (IllegalAccessException e) {
      CCSMAssert.fail("Could not access default value: " + e.getMessage());
      // That will never happen
      return null;
    }
  }

  /**
   * Creates a {@link CheckInfo} object for the given class.
   *
   * @param checkClass the class of the check
   * @return resulting check info or null if the class has no check annotation or no default
   *         enablement.
   * @throws CheckException if check loading failed.
   */
  public static @Nullable CheckInfo loadFromClass(Class<?> checkClass) throws CheckException {
    // Every exception from load, including runtime ones and failed assertions, is wrapped in a
    // CheckException that carries the simple class name.
    try {
      return new CheckLoader(checkClass).load();
    } catch (Exception | AssertionError e) {
      throw new CheckException("Could not load check class: " + checkClass.getSimpleName(), e);
    }
  }
}
