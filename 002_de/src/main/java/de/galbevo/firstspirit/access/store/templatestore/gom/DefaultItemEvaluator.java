/*
 * Builds display labels for list items from expressions keyed by language abbreviation, with "*"
 * as a template in which %lang% is replaced. Expressions are parsed on demand and cached per
 * language. The FormData variant binds the item to #item and #row through StringObjectDict. It
 * appends field values named by "#template.uid.field" parts, then the expression result, and for
 * entity form data an item label taken from the ItemEvaluator delegate. The entity-list variant
 * joins per-entity labels into a bracketed text that is cut off after 100 characters. Both fall
 * back to the key generator when nothing is produced.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.Generator;
import de.galbevo.common.util.Dict;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.store.ItemEvaluator;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.ContentDataFactory;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.EntityFormData;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.EntityFormDataAccessor;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.CommonConfiguration;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ListDataFactory;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.client.access.editor.FormDataImpl;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;
import de.galbevo.firstspirit.parser.EvaluatorImpl;
import de.galbevo.firstspirit.parser.impl.Parser;
import de.galbevo.firstspirit.store.access.contentstore.ContentOptionFactory;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.or.schema.Entity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Produces item labels from per-language expressions for form data and entity lists.
 */
@findbugs.SuppressWarnings(value = {"BC_UNCONFIRMED_CAST", "SIC_INNER_SHOULD_BE_STATIC_ANON"})
public class DefaultItemEvaluator {
  // Used both as the variable bound to the item's template and as the marker searched for in
  // expression text.
  private static final String TEMPLATE_KEY = "#template";

  private final ItemEvaluator _delegate;

  private final Map<String, String> _expressions;
  // Only successful parses are cached, so an expression that fails to parse is parsed and logged
  // again on every call.
  private HashMap<String, Expression> _parsedExpressions;
  private final ListDataFactory<?, ? extends CommonConfiguration<?>> _dataFactory;

  public DefaultItemEvaluator(final Map<String, String> expressions, final ListDataFactory<?, ? extends CommonConfiguration<?>> dataFactory) {
    // The local copy keeps later changes to the caller's map out of this object; the delegate gets
    // the caller's map.
    _expressions = new HashMap<>(expressions);
    _delegate = new ItemEvaluator(expressions);
    _dataFactory = dataFactory;
  }

  public Map<String, String> getExpressions() {
    return Collections.unmodifiableMap(_expressions);
  }

  private Expression getExpression(String lang) {
    if (_parsedExpressions == null) {
      _parsedExpressions = new HashMap<String, Expression>(_expressions.size());
    }
    Expression expression = _parsedExpressions.get(lang);
    if (expression == null) {
      String string = getExpressionString(lang);
      // A null or empty expression string leaves the result null, which callers treat as "no
      // expression".
      if (string != null && string.length() > 0) {
        try {
          expression = Parser.parseExpression(string);
          _parsedExpressions.put(lang, expression);
        } catch (ParsingError e) {
          Logging.logInfo("Failed parsing expression '" + string + "': " + e.getMessage(), e, ContentOptionFactory.class);
        }
      }
    }
    return expression;
  }

  private String getExpressionString(String lang) {
    String string = _expressions.get(lang);
    if (string == null) {
      // Example: with "*" set to "#item.title_%lang%", language "EN" gets "#item.title_EN".
      string = _expressions.get("*");
      string = StringUtil.replaceInString(string, "%lang%", lang);
    }
    return string;
  }

  public String evaluate(final Language lang, final FormData formData, final Generator<String> keyGenerator) {
    // No expressions yields null, while a missing language yields the empty string.
    if (_expressions == null || _expressions.isEmpty()) {
      return null;
    } else if (lang == null) {
      return "";
    } else {
      final String langAbbr = lang.getAbbreviation();
      StringBuilder result = new StringBuilder("");
      Expression expression;

      if ((expression = getExpression(langAbbr)) != null) {
        try {
          final Evaluator evaluator = new EvaluatorImpl();
          // Lowercasing with Locale.ENGLISH avoids locale-specific case rules such as the Turkish
          // dotless i.
          evaluator.setLocale(new Locale(langAbbr.toLowerCase(Locale.ENGLISH)));
          evaluator.setLocaleKey(langAbbr);
          // One dictionary serves both variable names, so #item and #row see the same values.
          StringObjectDict stringObjectDict = new StringObjectDict(_dataFactory).with(formData, lang);
          evaluator.setVariableValue("#item", stringObjectDict);
          evaluator.setVariableValue("#row", stringObjectDict);
          if (formData instanceof IdProvidingFormData) {
            evaluator.setVariableValue(TEMPLATE_KEY, ((IdProvidingFormData) formData).getTemplate());
          }
          // For each "#template.uid.field" part whose uid equals the form's template UID, that
          // field's value is appended ahead of the expression result; missing fields are skipped.
          List<Pair<String, String>> parsedExpression = getTemplateExpressions(getExpressionString(langAbbr));
          for (Pair<String, String> pair : parsedExpression) {
            final FormData fd = formData;
            if (fd instanceof FormDataImpl) {
              String uid = ((FormDataImpl) fd).getTemplateUid();
              if (uid.equals(pair.getKey())) {
                try {
                  FormField<?> field = formData.get(lang, pair.getValue());
                  result.append(String.valueOf(field.get()));
                } catch (NoSuchFormFieldException e) {
                }
              }
            }
          }
          final Object eval = expression.eval(evaluator);
          if (eval != null) {
            String evalString = eval.toString();
            if (!StringUtil.isEmpty(evalString)) {
              // " ()" is collapsed to a single space, e.g. "Name ()" becomes "Name ".
              result.append(StringUtil.replaceInString(evalString, " ()", " "));
            }
          }
        } catch (Exception e) {
          // Text appended before the failure is kept, and the log names the item key and the
          // expression source.
          final StringWriter writer = new StringWriter();
          expression.printSource(new PrintWriter(writer));
          Logging.logInfo("Failed producing label for '" + keyGenerator.invoke() + "' by '" + writer.toString() + "'! " + e.getMessage(), e, ItemEvaluator.class);
        }
      }

      if (formData instanceof EntityFormData) {
        // The entity's item label is used only when there is no expression or the parsed
        // expression is empty.
        if (expression == null || expression != null && expression.isEmpty()) {
          final Entity value = EntityFormDataAccessor.getEntity((EntityFormData) formData);
          final String item = getItem(lang.getAbbreviation(), value, new Generator<String>() {
            @Override
            public String invoke() {
              // An entity without a key value gets an empty fallback text.
              if (value.getKeyValue() == null) {
                return "";
              }
              return String.valueOf(ContentUtil.determineEditValue(value));
            }
          });
          // The item label is not added when the result already contains it.
          if (!result.toString().contains(item)) {
            result.append(item);
          }
        }
      }
      // Every literal "null" is removed, along with " ()" patterns left by null values.
      StringUtil.replaceInStringBuilder(result, "null", "");
      StringUtil.replaceInStringBuilder(result, " ()", " ");
      // An empty result falls back to the item key.
      return result.length() == 0 ? keyGenerator.invoke() : result.toString();
    }
  }

  // A null language or list yields "", and without an expression for the language the key is
  // returned.
  public String evaluate(final Language lang, final List<Entity> value, final Generator<String> keyGenerator) {
    if (lang == null || value == null) {
      return "";
    } else {
      final String langAbbr = lang.getAbbreviation();
      Expression expression;

      if ((expression = getExpression(langAbbr)) != null) {
        try {
          StringBuilder builder = new StringBuilder("[");
          String delimiter = "";
          for (Entity entity : value) {
            // The delegate's label is tried first; the own expression is evaluated only when the
            // delegate returns "".
            String result = _delegate.evaluate(langAbbr, new StringObjectDict(_dataFactory).with(entity, lang), keyGenerator);
            if (!"".equals(result)) {
              builder.append(delimiter).append(result);
              delimiter = ", ";
            } else {
              final Evaluator evaluator = new EvaluatorImpl();
              evaluator.setLocale(new Locale(langAbbr.toLowerCase(Locale.ENGLISH)));
              evaluator.setLocaleKey(langAbbr);
              evaluator.setVariableValue("#item", entity);
              evaluator.setVariableValue("#row", entity);
              CommonConfiguration<?> configuration = _dataFactory.getConfiguration();
              // Binds the table template, which assumes the factory's configuration is a
              // ContentDataConfiguration; a failed cast ends in the catch below and the key is
              // returned.
              evaluator.setVariableValue(TEMPLATE_KEY, ((ContentDataFactory.ContentDataConfiguration)configuration).getTableTemplate(null, null));
              final Object eval = expression.eval(evaluator);
              if (eval != null) {
                String str = eval.toString();
                builder.append(delimiter).append(str);
                if (str.length() > 0) {
                  delimiter = ", ";
                } else {
                  // An empty evaluation falls back to the entity's item label, and an empty label
                  // resets the delimiter.
                  str = getItem(langAbbr, entity, new Generator<String>() {
                    @Override
                    public String invoke() {
                      return String.valueOf(ContentUtil.determineEditValue(entity));
                    }
                  });
                  if (str.length() > 0) {
                    builder.append(delimiter).append(str);
                  } else {
                    delimiter = "";
                  }
                }
              }
            }
            // The limit is checked after each entity, so the text can exceed 100 characters by one
            // label before " ..." is added.
            if (builder.length() > 100) {
              builder.append(" ...");
              break;
            }
          }
          builder.append(']');
          final String result = builder.toString();
          // A result of just "[]" means no label was produced, so control falls through to the
          // key.
          if (result.length() > 2) {
            return StringUtil.replaceInString(result, " (null)", "");
          }
        } catch (Exception e) {
          final StringWriter writer = new StringWriter();
          expression.printSource(new PrintWriter(writer));
          Logging.logInfo("Failed producing label for '" + keyGenerator.invoke() + "' by '" + writer.toString() + "'! " + e.getMessage(), e, ItemEvaluator.class);
        }
      }

      // Reached when there is no expression, nothing was produced or evaluation threw.
      return keyGenerator.invoke();
    }
  }

  public String getItem(final String lang, final Entity value, final Generator<String> generator) {
    return _delegate.evaluate(lang, value, generator);
  }

  // Example: "#template.abc.title, #item.x" keeps the text from the first marker and splits on
  // commas. The first part is stripped to "template.abc.title", which splits into three pieces and
  // gives the pair (abc, title); "#item.x" has no marker and is skipped.
  private static List<Pair<String,String>> getTemplateExpressions(String expression) {
    List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
    int index = expression.indexOf(TEMPLATE_KEY);
    if (index == -1) {
      return result;
    }
    expression = expression.substring(index);
    String[] expressions = expression.split(",");
    for (String templateExpression : expressions) {
      int indexOf = templateExpression.trim().indexOf(TEMPLATE_KEY);
      if (indexOf > -1) {
        String substring = templateExpression.substring(indexOf);
        substring = StringUtil.stripIllegalChars(substring, "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_-.");
        String[] split = substring.split("\\.");
        if (split.length != 3) {
          // Only parts with exactly three dot-separated pieces name a template uid and a field.
          continue;
        }
        Pair<String, String> pair = new Pair<String, String>(split[1], split[2]);
        result.add(pair);
      }
    }

    return result;
  }

  // Exposes FormData or Entity values by key for expressions. Because get returns "" instead of
  // null, isSet is true for every key.
  private static class StringObjectDict implements Dict<String, Object> {
    private final ListDataFactory<?, ? extends CommonConfiguration<?>> _dataFactory;
    private Object _data;
    private Language _lang;

    private StringObjectDict(final ListDataFactory<?, ? extends CommonConfiguration<?>> dataFactory) {
      _dataFactory = dataFactory;
    }

    private StringObjectDict with(final Object data, final Language lang) {
      _data = data;
      _lang = lang;
      return this;
    }

    @Override
    public boolean isSet(final String key) {
      return get(key) != null;
    }

    @Override
    public Object get(final String key) {
      Object result = null;
      if (_data instanceof FormData) {
        try {
          // Any failure reading the form field falls back to entity attributes when the form wraps
          // an entity.
          final FormField<?> field = ((FormData) _data).get(_lang, key);
          result = field.get();
        } catch (Exception ignore) {
          //ignore it
          if (_data instanceof EntityFormData) {
            Entity entity = EntityFormDataAccessor.getEntity((EntityFormData) _data);
            result = get(key, entity);
          }
        }
      } else if (_data instanceof Entity) {
        // A form field name is first mapped through the table template to its language-specific
        // database attribute, then tried as a raw attribute name.
        String dbAttr = mapFormFieldToDBAttribute(key);
        if (dbAttr != null) {
          result = get(dbAttr, (Entity) _data);
        }
        if (result == null) {
          result = get(key, (Entity) _data);
        }
      }
      return result == null? "": result;
    }

    private Object get(String key, Entity entity) {
      Object value = entity.getValue(key);
      if (value == null) {
        // Example: key "title" in language "DE" falls back to attribute "title_DE".
        value = entity.getValue(key + '_' + _lang.getAbbreviation());
      }
      return value;
    }

    private String mapFormFieldToDBAttribute(String key) {
      if (_dataFactory instanceof ContentDataFactory) {
        final TableTemplate template = ((ContentDataFactory) _dataFactory).getConfiguration().getTableTemplate(null, null);
        if (template != null) {
          TableTemplate.Mapping[] mappings = template.getMappings();
          for (TableTemplate.Mapping mapping : mappings) {
            if (mapping.getName().equals(key)) {
              // The first mapping whose name equals the key decides the attribute.
              return mapping.getDBAttribute(_lang.getAbbreviation()).getName();
            }
          }
        }
      }
      return null;
    }
  }
}
