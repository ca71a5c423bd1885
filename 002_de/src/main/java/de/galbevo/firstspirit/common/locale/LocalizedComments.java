/*
 * Turns stored commit comment keys into localized text using the LocalizedComments bundle for a
 * given locale. A fixed table maps known comment keys to bundle keys. A key may also carry a user
 * comment before '§' and parameters after '$' as name=value pairs split on '#'; the parameters
 * become the context for evaluating the bundle text as a simple template. Any key that is not
 * recognised, or whose evaluation fails with an IOException, is returned unchanged.
 */
package de.galbevo.firstspirit.common.locale;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.client.common.locale.ResourceBundleUtil;
import de.galbevo.firstspirit.generate.NullWriter;
import de.galbevo.firstspirit.parser.ContextImpl;
import de.galbevo.firstspirit.parser.EvaluatorImpl;
import de.galbevo.firstspirit.parser.impl.Parser;
import de.galbevo.firstspirit.parser.impl.functions.ReflectionFunctionFactory;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class LocalizedComments {

  /**
   * Several comment keys share one bundle key, for example "file upload" and "@ file upload" both
   * map to LocalizedComments_FileUpload.
   */
  private static final Map<String, String> MAPPING = new HashMap<String, String>();

  static {
    MAPPING.put("change uid", "fs-resource.fs.client.gui.tree.store.LocalizedComments_ChangeUid");
    MAPPING.put("create node", "fs-resource.fs.client.gui.tree.store.LocalizedComments_CreateNode");
    MAPPING.put("save", "fs-resource.fs.client.gui.tree.store.LocalizedComments_Save");
    MAPPING.put("translation auto-save", "fs-resource.fs.client.gui.tree.store.LocalizedComments_TranslationAutoSave");
    MAPPING.put("external edit auto-save", "fs-resource.fs.client.gui.tree.store.LocalizedComments_AutoSave");
    MAPPING.put("external edit save", "fs-resource.fs.client.gui.tree.store.LocalizedComments_ExternEdit-Save");
    MAPPING.put("unlock", "fs-resource.fs.client.gui.tree.store.LocalizedComments_Unlock");
    MAPPING.put("release", "fs-resource.fs.client.gui.tree.store.LocalizedComments_Release");
    MAPPING.put("move child", "fs-resource.fs.client.gui.tree.store.LocalizedComments_Move");
    MAPPING.put("delete", "fs-resource.fs.client.gui.tree.store.LocalizedComments_Delete");
    MAPPING.put("edit permissions", "fs-resource.fs.client.gui.tree.store.LocalizedComments_EditPermissions");
    MAPPING.put("rename", "fs-resource.fs.client.gui.tree.store.LocalizedComments_Rename");
    MAPPING.put("package import", "fs-resource.fs.client.gui.tree.store.LocalizedComments_PackageImport");
    MAPPING.put("add to package", "fs-resource.fs.client.gui.tree.store.LocalizedComments_AddToPackage");
    MAPPING.put("removed from package", "fs-resource.fs.client.gui.tree.store.LocalizedComments_RemovedFromPackage");
    MAPPING.put("section rename", "fs-resource.fs.client.gui.tree.store.LocalizedComments_SectionRename");
    MAPPING.put("template changed", "fs-resource.fs.client.gui.tree.store.LocalizedComments_TemplateChanged");
    MAPPING.put("translated", "fs-resource.fs.client.gui.tree.store.LocalizedComments_Translated");
    MAPPING.put("Project import, current", "fs-resource.fs.client.gui.tree.store.LocalizedComments_ProjectImportCurrent");
    MAPPING.put("Project import, release", "fs-resource.fs.client.gui.tree.store.LocalizedComments_ProjectImportRelease");
    MAPPING.put("importStoreElement", "fs-resource.fs.client.gui.tree.store.LocalizedComments_ImportStoreElement");
    MAPPING.put("revert", "fs-resource.fs.client.gui.tree.store.LocalizedComments_RestoredDeleted");
    MAPPING.put("restore content from revision", "fs-resource.fs.client.gui.tree.store.LocalizedComments_RestoredRevision");
    MAPPING.put("clone", "fs-resource.fs.client.gui.tree.store.LocalizedComments_Clone");
    MAPPING.put("clone node", "fs-resource.fs.client.gui.tree.store.LocalizedComments_CloneNode");
    MAPPING.put("file upload", "fs-resource.fs.client.gui.tree.store.LocalizedComments_FileUpload");
    MAPPING.put("@ file upload", "fs-resource.fs.client.gui.tree.store.LocalizedComments_FileUpload");
    MAPPING.put("picture upload", "fs-resource.fs.client.gui.tree.store.LocalizedComments_PictureUpload");
    MAPPING.put("@ picture upload", "fs-resource.fs.client.gui.tree.store.LocalizedComments_PictureUpload");
    MAPPING.put("server release", "fs-resource.fs.client.gui.tree.store.LocalizedComments_ServerRelease");
    MAPPING.put("task activity", "fs-resource.fs.client.gui.tree.store.LocalizedComments_TaskActivity");
    MAPPING.put("task start", "fs-resource.fs.client.gui.tree.store.LocalizedComments_TaskStart");
    MAPPING.put("task cancel", "fs-resource.fs.client.gui.tree.store.LocalizedComments_TaskCancel");
    MAPPING.put("task close", "fs-resource.fs.client.gui.tree.store.LocalizedComments_TaskClose");
    MAPPING.put("task repair", "fs-resource.fs.client.gui.tree.store.LocalizedComments_TaskRepair");
    MAPPING.put("cs commit", "fs-resource.fs.client.gui.tree.store.LocalizedComments_Commit");
    MAPPING.put("cs external commit", "fs-resource.fs.client.gui.tree.store.LocalizedComments_CommitExternal");
    MAPPING.put("cs incomplete revision commit", "fs-resource.fs.client.gui.tree.store.LocalizedComments_CommitIncompleteRevision");
    MAPPING.put("cs release", "fs-resource.fs.client.gui.tree.store.LocalizedComments_CSRelease");
    MAPPING.put("set filter", "fs-resource.fs.client.gui.tree.store.LocalizedComments_SetContentFilter");
  }

  private final ResourceBundle _resourceBundle;

  private LocalizedComments(final Locale locale) {
    // Resolved once per instance; of creates a new instance and bundle lookup on every call.
    _resourceBundle = ResourceBundleUtil.getBundle(LocalizedComments.class.getName(), locale);
  }

  /**
   * Returns an instance of this class.
   *
   * @param locale The context locale, may not be null.
   * @return An instance of this class.
   */
  public static LocalizedComments of(final Locale locale) {
    return new LocalizedComments(locale);
  }

  /**
   * Returns the localized commit comment for a given key.
   *
   * @param key The key of the commit message.
   * @return The localized commit message.
   */
  public String get(final String key) {
    // A null key gives an empty string, not null.
    if (key == null) {
      return "";
    }

    if (MAPPING.containsKey(key)) {
      // An exact match returns the bundle text as is, without template evaluation, even if it
      // contains placeholders.
      return _resourceBundle.getString(MAPPING.get(key));
    } else {
      // Only keys not found verbatim are parsed; without '$' they fall through to the unchanged
      // return at the end.
      final int paramIndex = key.indexOf('$');
      if (paramIndex > -1) {
        String userComment = null;

        // The '§' counts as a user comment separator only if it comes before '$'; a '§' inside the
        // parameters is left alone and the key text starts at 0.
        int startIndex = key.indexOf('§');
        if (startIndex > -1 && startIndex < paramIndex) {
          userComment = key.substring(0, startIndex);
          startIndex++;
        } else {
          startIndex = 0;
        }

        // Example: for "note§save$a=1#b=2", paramIndex is 9 and startIndex 4, so userComment is
        // "note", keyString is "save" and paramString is "a=1#b=2".
        final String keyString = key.substring(startIndex, paramIndex);
        if (MAPPING.containsKey(keyString)) {
          final Map<String, Object> context = new HashMap<String, Object>();
          final String paramString = key.substring(paramIndex + 1);

          // Each '#'-separated token is split at its first '=', so "a=1#b=2" gives {a=1, b=2} and
          // "x=y=z" gives x mapped to "y=z"; tokens without '=' are skipped and a repeated name
          // keeps its last value.
          final StringTokenizer tokenizer = new StringTokenizer(paramString, String.valueOf('#'));
          while (tokenizer.hasMoreTokens()) {
            final String paramToken = tokenizer.nextToken();
            final int index = paramToken.indexOf('=');
            if (index > -1) {
              context.put(paramToken.substring(0, index), paramToken.substring(index + 1));
            }
          }

          try {
            final String bundleString = _resourceBundle.getString(MAPPING.get(keyString));

            // Without parameters a template with "${" placeholders cannot be filled, so the raw
            // key is returned instead of rendering it.
            if (context.isEmpty() && bundleString.contains("${")) {
              return key;
            }

            // The function factory uses the parameter map as its method provider, so template
            // functions resolve against the same values as the context.
            final TemplateDocument doc = Parser.parseSimpleTemplate(bundleString, new ReflectionFunctionFactory() {
              @Override protected Object getMethodProvider() {
                return context;
              }
            });
            final StringWriter stringWriter = new StringWriter();
            final Evaluator evaluator = new EvaluatorImpl();
            // Evaluation errors go to NullWriter and are dropped, and "<NULL>" is set as the
            // default expression.
            evaluator.setErrorOut(NullWriter.INSTANCE);
            evaluator.setDefaultExpression("<NULL>");
            evaluator.setOut(stringWriter);
            evaluator.pushContext(new ContextImpl(context, "root"));

            // The finally block pops the root context and detaches the writer even when printing
            // throws.
            try {
              evaluator.print(doc);
            } finally {
              evaluator.popContext();
              evaluator.setOut(null);
            }

            // With a user comment the result wraps the rendered text, e.g. "note (" + rendered +
            // ")".
            if (userComment != null) {
              return new StringBuilder(userComment).append(" (").append(stringWriter.toString()).append(')').toString();
            } else {
              return stringWriter.toString();
            }
          } catch (IOException e) {
            // An IOException while printing falls back to the raw key.
            return key;
          }
        } else {
          // A keyString not in MAPPING means the key is not a parameterised comment, so it is
          // returned unchanged.
          return key;
        }
      }
    }

    // Reached only for keys that are neither in MAPPING nor contain '$'.
    return key;
  }
}
