package de.galbevo.firstspirit.forms;

import de.galbevo.common.tools.Objects;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.common.TsFeatures;

import java.util.List;

/**
 * Utility class with function related to {@link FormData} instances.
 *
 */
public class FormDatas {

  /**
   * Performs a deep comparison of two form data objects.
   *
   * @param fdLeft {@link FormData} to be compared
   * @param fdRight {@link FormData} to be compared
   * @param language a language value may be contained in the getter
   *
   * @return true if both objects have equal values (deep equality)
   */
  public static boolean equal(FormData fdLeft, FormData fdRight, Language language) {
    boolean equal = true;
    // Only fields named by the left side's form are compared, so fields the right side has in
    // addition are ignored.
    List<String> fieldNames = fdLeft.getForm().appendEditorNames(null);
    try {
      for (String fieldName : fieldNames) {
        Object left = fdLeft.get(language, fieldName).get();
        Object right = fdRight.get(language, fieldName).get();

        // The identity check skips the same instance and two nulls; a single null on one side
        // means the values differ.
        if (left != right) {
          if (left == null || right == null) {
            return false;
          }
          // When the feature is on, a language-aware comparison decides for values that support it;
          // other values use the plain equality check below.
          if (TsFeatures.CORE_9861.isEnabled()) {
              if ((left instanceof LanguageRestrictedComparator)) {
                  equal = ((LanguageRestrictedComparator) left).equalTo(right, language);
                  if (!equal) {
                      return false;
                  }
                  continue;
              }
          }

          if (!Objects.equal(left, right)) {
            return false;
          }
        }
      }
    } catch (NoSuchFormFieldException e) {
      return false;
    }

    return true;
  }
}
