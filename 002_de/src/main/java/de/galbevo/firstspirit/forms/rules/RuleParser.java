/*
 * Turns an XML rule definition into a list of Rule objects by recursive descent over the token
 * stream of one SimpleXmlParser. Each read method takes tokens from that shared parser and leaves
 * a known token current, usually the end tag of the element it handled, so the caller decides
 * whether to advance. Tags with no special handling are mapped by toClassName to a class name in
 * this package and built by a factory from the static FACTORIES table. These factories call back
 * into the parser for attributes and nested facts or conditions. While a rule is being read,
 * _actualRule holds it, so nested factories can read and raise its scope and time of execution.
 */
package de.galbevo.firstspirit.forms.rules;

import de.galbevo.common.StringUtil;
import de.galbevo.common.util.Dates;
import de.galbevo.common.util.Factory;
import de.galbevo.common.util.FactoryException;
import de.galbevo.common.xml.SimpleXmlParser;
import de.galbevo.common.xml.XmlParser;
import de.galbevo.common.xml.XmlParsers;
import de.galbevo.common.xml.XmlParsingError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A simple parser for loading {@link Rule} objects from {@code String}s.
 * <p>
 * Token codes of the underlying {@link XmlParser}: 0 start tag, 1 end tag, 2 attribute, 3 text node,
 * 4 end of input, 5 character data.
 */
public class RuleParser {

  // ----------------------------------------------------------------------------------------------------------------
  // the schema
  // ----------------------------------------------------------------------------------------------------------------

  public static final String TAG_RULES = "RULES";

  /**
   * A RULE element keeps Rule's default scope, while the ON_ variants set one, see tag2scope.
   */
  public static final String TAG_RULE = "RULE";

  /**
   * Prefix of the scope-specific rule tags; tag2scope strips it and passes the rest to
   * Rule.Scope.valueOf, so ON_SAVE yields SAVE.
   */
  private static final String TAG_ON_ = "ON_";

  public static final String TAG_ON_EVENT = TAG_ON_ + Rule.Scope.EVENT.name();

  public static final String TAG_ON_SAVE = TAG_ON_ + Rule.Scope.SAVE.name();

  public static final String TAG_ON_RELEASE = TAG_ON_ + Rule.Scope.RELEASE.name();

  public static final String TAG_IF = "IF";

  public static final String TAG_IN_GROUP = "IN_GROUP";

  public static final String TAG_WITH = "WITH";

  public static final String TAG_SCHEDULE = "SCHEDULE";

  public static final String TAG_DO = "DO";

  public static final String TAG_MESSAGE = "MESSAGE";

  public static final String TAG_TRUE = "TRUE";

  public static final String TAG_FALSE = "FALSE";

  public static final String TAG_CONDITION = "CONDITION";

  public static final String TAG_PROPERTY = "PROPERTY";

  public static final String TAG_PARAM = "PARAM";

  public static final String TAG_AND = "AND";

  public static final String TAG_OR = "OR";

  public static final String TAG_NOT = "NOT";

  public static final String TAG_CONTAINS = "CONTAINS";

  public static final String TAG_VALIDATION = "VALIDATION";

  public static final String TAG_TEXT = "TEXT";

  public static final String TAG_NUMBER = "NUMBER";

  public static final String TAG_DATE = "DATE";

  public static final String TAG_ADD = "ADD";

  public static final String TAG_EQUAL = "EQUAL";

  public static final String TAG_MATCHES = "MATCHES";

  public static final String TAG_GREATER_THAN = "GREATER_THAN";

  public static final String TAG_LESS_THAN = "LESS_THAN";

  public static final String TAG_NOT_NULL = "NOT_NULL";

  public static final String TAG_NULL = "NULL";

  /**
   * Optional attribute of a rule element, passed to Rule.TimeOfExecution.from unless
   * StringUtil.isEmpty reports it empty.
   */
  public static final String ATTRIBUTE_RULE_WHEN = "when";

  public static final String ATTRIBUTE_IN_GROUP_NAME = "name";

  public static final String ATTRIBUTE_FACT_SERVICE = "service";

  public static final String ATTRIBUTE_FACT_SERVICE_ID = "id";

  public static final String ATTRIBUTE_FACT_SERVICE_DELAY = "delay";

  public static final String ATTRIBUTE_PARAM_NAME = "name";

  public static final String ATTRIBUTE_MATCHES_REGEX = "regex";

  public static final String ATTRIBUTE_PROPERTY_NAME = "name";

  /**
   * readProperty accepts this or the deprecated gadget attribute as the source passed to
   * Property.on.
   */
  public static final String ATTRIBUTE_PROPERTY_SOURCE = "source";

  /**
   * Deprecated alias of {@link #ATTRIBUTE_PROPERTY_SOURCE}.
   */
  public static final String ATTRIBUTE_PROPERTY_GADGET = "gadget";

  public static final String ATTRIBUTE_CONTAINS_SOURCE = "source";

  public static final String ATTRIBUTE_MESSAGE_LANG = "lang";

  public static final String ATTRIBUTE_MESSAGE_TEXT = "text";

  public static final String ATTRIBUTE_ADD_VALUE = "value";

  public static final String ATTRIBUTE_VALIDATION_SCOPE = "scope";

  // ----------------------------------------------------------------------------------------------------------------

  private static final Set<String> DEPRECATED_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<String>(Collections.singleton(ATTRIBUTE_PROPERTY_GADGET)));

  /**
   * Keyed by fully qualified class name, filled only by the static initializer through register
   * and afterwards only read by create.
   */
  private static final Map<String, Factory<?, RuleParser>> FACTORIES = new HashMap<String, Factory<?, RuleParser>>();

  /**
   * Supplies the validating flag, the group names for IN_GROUP and the failure handler used for
   * verification.
   */
  private final RuleParsingContext _context;
  /**
   * The single token stream shared by every read method and factory, which is why each method must
   * leave a predictable current token.
   */
  private final XmlParser _xmlParser;

  /**
   * The rule currently being read, or null outside readRule; getScope, getTimeOfExecution and
   * updateScope throw IllegalStateException while it is null.
   */
  private Rule _actualRule;

  static {

    // conditions

    register(EqualCondition.class, new AbstractFactBasedConditionFactory<EqualCondition>() {
      // The factory itself reads no attributes here; AbstractFactBasedConditionFactory.create then
      // reads each nested fact up to the closing tag.
      @Override
      EqualCondition newInstance(final RuleParser ruleParser) {
        return new EqualCondition();
      }
    });

    register(MatchesCondition.class, new AbstractFactBasedConditionFactory<MatchesCondition>() {
      @Override
      MatchesCondition newInstance(final RuleParser ruleParser) {
        // readAttribute consumes exactly one token, so MATCHES must carry the regex attribute and
        // no other.
        final String regex = ruleParser.readAttribute(ATTRIBUTE_MATCHES_REGEX);
        return new MatchesCondition(regex);
      }
    });

    register(GreaterThanCondition.class, new AbstractFactBasedConditionFactory<GreaterThanCondition>() {
      @Override
      GreaterThanCondition newInstance(final RuleParser ruleParser) {
        return new GreaterThanCondition();
      }
    });

    register(LessThanCondition.class, new AbstractFactBasedConditionFactory<LessThanCondition>() {
      @Override
      LessThanCondition newInstance(final RuleParser ruleParser) {
        return new LessThanCondition();
      }
    });

    register(NotNullCondition.class, new AbstractFactBasedConditionFactory<NotNullCondition>() {
      @Override
      NotNullCondition newInstance(final RuleParser ruleParser) {
        return new NotNullCondition();
      }
    });

    register(NullCondition.class, new AbstractFactBasedConditionFactory<NullCondition>() {
      @Override
      NullCondition newInstance(final RuleParser ruleParser) {
        return new NullCondition();
      }
    });

    register(ContainsCondition.class, new AbstractFactBasedConditionFactory<ContainsCondition>() {
      @Override
      ContainsCondition newInstance(final RuleParser ruleParser) {
        // As with MATCHES, source must be the single attribute of CONTAINS.
        final String source = ruleParser.readAttribute(ATTRIBUTE_CONTAINS_SOURCE);
        return ContainsCondition.on(source);
      }
    });

    // composite conditions

    register(AndCondition.class, new AbstractComposedConditionFactory<AndCondition>() {
      // Composite conditions take no attributes; the base factory reads nested conditions until
      // the first end tag.
      @Override
      AndCondition newInstance() {
        return new AndCondition();
      }
    });

    register(OrCondition.class, new AbstractComposedConditionFactory<OrCondition>() {
      @Override
      OrCondition newInstance() {
        return new OrCondition();
      }
    });

    // A NOT read as a condition is built here and may hold any number of nested conditions;
    // directly under WITH, create wraps it into a BooleanFact instead.
    register(NotCondition.class, new AbstractComposedConditionFactory<NotCondition>() {
      @Override
      NotCondition newInstance() {
        return new NotCondition();
      }
    });

    // validation fact

    register(ValidationFact.class, new Factory<ValidationFact, RuleParser>() {
      // Builds a VALIDATION fact: optional scope attribute, one fact processor to validate, then
      // any number of MESSAGE elements before the closing tag.
      @Override
      public ValidationFact create(final RuleParser parser) throws FactoryException {
        // VALIDATION not allowed in rules performed 'onLock'
        final Rule.TimeOfExecution timeOfExecution = parser.getTimeOfExecution();
        // getTimeOfExecution throws outside a rule, so this factory only works while readRule is
        // active.
        if (timeOfExecution == Rule.TimeOfExecution.ON_LOCK) {
          throw new IllegalArgumentException("VALIDATION not allowed in rules performed on lock");
        }

        // Afterwards the current token is the first one after the attributes, not an attribute.
        final Map<String, String> validationAttributes = parser.readAttributes(0, 1, ATTRIBUTE_VALIDATION_SCOPE);
        final String validationScope = validationAttributes.get(ATTRIBUTE_VALIDATION_SCOPE);
        // Combines the optional attribute value with the rule's current scope; how they combine is
        // up to Rule.Scope.fromValidation.
        final Rule.Scope scope = Rule.Scope.fromValidation(validationScope, parser.getScope());
        // ensure that we do not associate this fact with a lesser scope than the rule is associated with
        parser.updateScope(scope);

        final XmlParser xmlParser = parser.getXmlParser();

        // The fact to validate must start right after the attributes, so a VALIDATION with no
        // child fails here.
        int token = xmlParser.lastToken();
        if (token != XmlParser.TOKEN_START_ELEMENT) {
          throw new IllegalArgumentException("fact to validate missing (tag 'VALIDATION')");
        }

        // The processor consumes its element through its own end tag, which the next line checks.
        final FactProcessor factProcessor = parser.readFactProcessor();
        parser.expectToken(XmlParser.TOKEN_END_ELEMENT);

        final ValidationFact validationFact = ValidationFact.on(factProcessor, scope);
        validationFact.setFactProcessor(factProcessor);

        // optional MESSAGE tags
        while (true) {
          // Each pass reads the token after the previous fact or message; anything but a start
          // tag, normally the closing VALIDATION tag, ends the list and stays current for the
          // caller.
          token = xmlParser.readToken();
          if (token != XmlParser.TOKEN_START_ELEMENT) {
            return validationFact;
          } else {
            final String tag = xmlParser.getTagName();
            if (!TAG_MESSAGE.equals(tag)) {
              throw new IllegalArgumentException("unrecognized tag '" + tag + "' for tag " + TAG_VALIDATION);
            }
          }
          // MESSAGE needs both lang and text and nothing else; readAttributes then leaves the
          // following token, which must be the MESSAGE end tag.
          final Map<String, String> messageAttributes = parser.readAttributes(2, 2, ATTRIBUTE_MESSAGE_LANG, ATTRIBUTE_MESSAGE_TEXT);
          final String lang = messageAttributes.get(ATTRIBUTE_MESSAGE_LANG);
          final String message = messageAttributes.get(ATTRIBUTE_MESSAGE_TEXT);
          validationFact.addMessage(ValidationMessage.on(lang, message));
          token = xmlParser.lastToken();
          if (XmlParser.TOKEN_END_ELEMENT != token) {
            throw constructException(xmlParser);
          }
        }
      }
    });

    // composite fact - negation

    register(NotFact.class, new Factory<NotFact, RuleParser>() {
      // Collects each nested fact processor until a token is not a start tag, normally the closing
      // NOT tag, which stays current for readFactProvider or readActions to check.
      @Override
      public NotFact create(final RuleParser parser) throws FactoryException {
        final XmlParser xmlParser = parser.getXmlParser();
        final LinkedList<FactProcessor> factProcessors = new LinkedList<FactProcessor>();
        while (true) {
          final int token = xmlParser.readToken();
          if (token != XmlParser.TOKEN_START_ELEMENT) {
            break;
          }
          factProcessors.add(parser.readFactProcessor());
        }
        // All children are read before the NotFact is built, so an empty NOT fails without
        // creating one.
        if (factProcessors.isEmpty()) {
          throw new IllegalArgumentException("empty negation (tag '" + TAG_NOT + "')");
        }
        final NotFact notFact = new NotFact();
        for (final FactProcessor factProcessor : factProcessors) {
          notFact.addFactProcessor(factProcessor);
        }
        return notFact;
      }
    });

    // raw content

    register(TextFact.class, new Factory<TextFact, RuleParser>() {
      // Expects exactly one text node and then the closing TEXT tag, so an element without a text
      // token fails in readToken; the value is fetched after the end tag has been read.
      @Override
      public TextFact create(final RuleParser parser) throws FactoryException {
        parser.readToken(XmlParser.TOKEN_TEXT); // text node
        parser.readToken(XmlParser.TOKEN_END_ELEMENT);
        return TextFact.on(parser.getXmlParser().getTextValue());
      }
    });

    register(NumberFact.class, new Factory<NumberFact, RuleParser>() {
      @Override
      public NumberFact create(final RuleParser parser) throws FactoryException {
        parser.readToken(XmlParser.TOKEN_TEXT); // text node
        parser.readToken(XmlParser.TOKEN_END_ELEMENT);
        final String text = parser.getXmlParser().getTextValue().trim();
        final Number value;
        // Text without '.' or 'E' becomes a Long, otherwise a Double: '42' gives 42L, '4.2' and
        // '4E2' give doubles. A lowercase 'e' is not tested, so '4e2' reaches Long.parseLong and
        // throws NumberFormatException.
        if (text.indexOf('.') < 0 && text.indexOf('E') < 0) {
          value = Long.parseLong(text);
        } else {
          value = Double.parseDouble(text);
        }
        return NumberFact.on(value);
      }
    });

    // dates

    register(DateFact.class, new Factory<DateFact, RuleParser>() {
      @Override
      public DateFact create(final RuleParser parser) throws FactoryException {
        parser.readToken(XmlParser.TOKEN_TEXT); // text node
        parser.readToken(XmlParser.TOKEN_END_ELEMENT);
        final String text = parser.getXmlParser().getTextValue().trim();
        try {
          // A date that Dates.parseDate rejects is rethrown as FactoryException with the same
          // message.
          return DateFact.on(Dates.parseDate(text));
        } catch (IllegalArgumentException e) {
          throw new FactoryException(e.getMessage());
        }
      }
    });

    register(AddFact.class, new Factory<AddFact, RuleParser>() {
      @Override
      public AddFact create(final RuleParser parser) throws FactoryException {
        // value must be the only attribute of ADD; the element then holds exactly one nested fact
        // followed by the closing ADD tag.
        final String s = parser.readAttribute(ATTRIBUTE_ADD_VALUE).trim();

        parser.readToken(XmlParser.TOKEN_START_ELEMENT);
        final FactProvider factProvider = Objects.requireNonNull(parser.readFactProvider(false));
        parser.readToken(XmlParser.TOKEN_END_ELEMENT);

        // Splits at the first whitespace into count and unit: '2 days' gives ['2', 'days'], while
        // a plain '500' stays one element and is taken as milliseconds.
        final String[] values = s.split("\\s", 2);
        long value;
        if (values.length < 2) {
          value = Long.parseLong(s);
        } else {
          value = Long.parseLong(values[0]);
          // convert the actual value into milli-seconds, the largest unit is one year

          final String unit = values[1].trim();
          // Units match case-insensitively in singular or plural; an unrecognised unit leaves the
          // count unscaled. Example: '2 days' gives 2 * 86,400,000 = 172,800,000. A month counts
          // as 30 days and a year as 365 days.
          if ("minute".equalsIgnoreCase(unit) || "minutes".equalsIgnoreCase(unit)) {
            value *= ONE_MINUTE;
          } else if ("hour".equalsIgnoreCase(unit) || "hours".equalsIgnoreCase(unit)) {
            value *= ONE_HOUR;
          } else if ("day".equalsIgnoreCase(unit) || "days".equalsIgnoreCase(unit)) {
            value *= ONE_DAY;
          } else if ("week".equalsIgnoreCase(unit) || "weeks".equalsIgnoreCase(unit)) {
            value *= 7L * ONE_DAY;
          } else if ("month".equalsIgnoreCase(unit) || "months".equalsIgnoreCase(unit)) {
            value *= 30L * ONE_DAY;
          } else if ("year".equalsIgnoreCase(unit) || "years".equalsIgnoreCase(unit)) {
            value *= 365L * ONE_DAY;
          }
        }

        return AddFact.on(factProvider, value);
      }

      // 60,000 ms; ONE_HOUR is 3,600,000 and ONE_DAY 86,400,000. The scaling in create uses plain
      // long multiplication, which wraps around without error for huge counts.
      private static final long ONE_MINUTE = 1L * 60L * 1000L;
      private static final long ONE_HOUR = 60L * ONE_MINUTE;
      private static final long ONE_DAY = 24L * ONE_HOUR;
    });
  }

  // public access

  public static List<Rule> parse(final String xml, final RuleParsingContext context) {
    // Input that StringUtil.isEmpty reports empty yields the immutable empty list without any
    // parsing.
    if (StringUtil.isEmpty(xml)) {
      return Collections.emptyList();
    }
    assert xml != null;
    // A fresh instance per call, so _actualRule and the token position are never shared between
    // calls.
    final RuleParser parser = new RuleParser(xml, context);
    return parser.parse();
  }

  // private

  private RuleParser(final String xml, final RuleParsingContext context) {
    _context = context;
    final SimpleXmlParser sxp = new SimpleXmlParser(xml);
    sxp.setMixedContentMode(false);
    _xmlParser = sxp;
  }

  private boolean isValidating() {
    return _context.isValidating();
  }

  private XmlParser getXmlParser() {
    return _xmlParser;
  }

  /**
   * Only valid for factories nested inside a rule; outside readRule it throws.
   */
  private Rule.Scope getScope() {
    if (_actualRule == null) {
      throw new IllegalStateException();
    }
    return _actualRule.getScope();
  }

  private Rule.TimeOfExecution getTimeOfExecution() {
    if (_actualRule == null) {
      throw new IllegalStateException();
    }
    return _actualRule.getTimeOfExecution();
  }

  /**
   * Replaces the rule's scope only when the current scope's implies returns true for the new one;
   * otherwise the rule keeps its scope.
   */
  private void updateScope(final Rule.Scope scope) {
    if (_actualRule == null) {
      throw new IllegalStateException();
    }
    final Rule.Scope currentScope = _actualRule.getScope();
    if (currentScope.implies(scope)) {
      _actualRule.setScope(scope);
    }
  }

  /**
   * The very first token must be the RULES start tag; rules are then read until readRule reports
   * the end of the list.
   */
  private List<Rule> parse() {
    List<Rule> result = null;
    readTag(TAG_RULES);
    while (true) {
      final Rule rule = readRule();
      if (rule == null) {
        break;
      } else {
        // The list is created lazily, so no rules gives the immutable Collections.emptyList, while
        // one or more give a mutable ArrayList.
        if (result == null) {
          result = new ArrayList<Rule>();
        }
        result.add(rule);
      }
    }
    if (result == null) {
      return Collections.emptyList();
    } else {
      return result;
    }
  }

  /**
   * Reads one rule element and returns it, or returns null once the list has ended.
   */
  private Rule readRule() {
    // An end tag at this point is taken as the end of RULES and must be followed directly by end
    // of input; a text node instead of a rule fails.
    int token = _xmlParser.readToken();
    if (token == XmlParser.TOKEN_END_ELEMENT) {
      if (_xmlParser.readToken() != XmlParser.TOKEN_EOF) {
        throw new IllegalArgumentException("content after last closing tag detected");
      }
      return null;
    }

    if (token != XmlParser.TOKEN_START_ELEMENT) {
      throw new IllegalArgumentException("illegal text node '" + _xmlParser.getTextValue() + '\'');
    }

    final String tag = _xmlParser.getTagName();
    final Rule rule = new Rule();
    final Rule.Scope scope = tag2scope(tag);
    if (scope != null) {
      rule.setScope(scope);
    }
    // Set before attributes and body are read, so nested factories such as the one for VALIDATION
    // can see and change this rule.
    _actualRule = rule;

    // Reads the optional when attribute and leaves the first token after it current, so the
    // section checks below test it without advancing.
    final Map<String, String> ruleAttributes = readAttributes(0, 1, ATTRIBUTE_RULE_WHEN);
    final String when = ruleAttributes.get(ATTRIBUTE_RULE_WHEN);
    if (!StringUtil.isEmpty(when)) {
      rule.setTimeOfExecution(Rule.TimeOfExecution.from(when));
    }

    // Sections must come in the order IF, then WITH or SCHEDULE, then DO; each branch ends by
    // reading one token past its closing tag, so the next check sees the following element.
    if (isStartTag(TAG_IF)) {
      final Condition condition = readInnerCondition(TAG_IF);
      if (condition != null) { // TRUE -> null
        rule.setCondition(condition);
      }
      _xmlParser.readToken(); // skip </IF>
    }

    if (isStartTag(TAG_WITH)) {
      // Moves from the WITH start tag to its content; for an empty WITH this is already the
      // closing tag, readFactProvider returns null and only the skip below runs.
      _xmlParser.readToken();
      final FactProvider factProvider = readFactProvider(true);
      if (factProvider != null) {
        rule.setFactProvider(factProvider);
        readEndTag(TAG_WITH);
      }
      _xmlParser.readToken(); // skip </WITH>
    } else { // SCHEDULE
      if (isStartTag(TAG_SCHEDULE)) {
        // readFactService leaves the closing SCHEDULE tag current, whether or not the element had
        // children.
        final FactService factService = readFactService();
        if (factService != null) {
          rule.setFactService(factService);
        }
        _xmlParser.readToken(); // skip </SCHEDULE>
      }
    }

    if (isStartTag(TAG_DO)) {
      // readActions leaves the closing DO tag current whether or not actions were found.
      final List<FactProcessor> actions = readActions(TAG_DO);
      if (actions != null) {
        rule.setFactProcessors(actions);
      }
      _xmlParser.readToken();
    } else {
      // Without DO, a start tag still current here is an unknown or misplaced section, e.g. IF
      // placed after WITH.
      if (_xmlParser.lastToken() == XmlParser.TOKEN_START_ELEMENT) {
        throw new IllegalStateException("unrecognized tag '" + _xmlParser.getTagName() + '\'');
      }
    }
    _actualRule = null;
    // The closing tag must repeat the opening one, so ON_SAVE must be closed by ON_SAVE.
    expectEndTag(tag);
    return rule;
  }

  /**
   * Expects the start tag as the current token. An element with no content returns null, meaning
   * always true; otherwise one condition and the closing tag are read. Either way the closing tag
   * is current on return.
   */
  private Condition readInnerCondition(final String tag) {
    expectStartTag(tag);
    _xmlParser.readToken();
    if (isEndTag(tag)) {
      return null; // TRUE
    } else {
      final Condition condition = readCondition();
      readEndTag(tag);
      return condition;
    }
  }

  /**
   * Builds one condition from the current start tag: IN_GROUP is resolved at once, any other tag
   * goes through create. Every path finishes on the element's own end tag, which is checked here.
   */
  private Condition readCondition() {
    expectToken(XmlParser.TOKEN_START_ELEMENT);
    final String tag = _xmlParser.getTagName();
    final Condition result;
    if (TAG_IN_GROUP.equals(tag)) {
      result = parseInGroupTag();
    } else {
      result = create(Condition.class, tag, false);
    }
    expectEndTag(tag);
    return result;
  }

  /**
   * name must be the only attribute, and the element must be empty. Membership is decided now
   * against the context's groups, so the rule carries a fixed TRUE or FALSE rather than a later
   * group check.
   */
  private Condition parseInGroupTag() {
    expectToken(XmlParser.TOKEN_START_ELEMENT);
    final String tag = _xmlParser.getTagName();
    final String name = readAttribute(ATTRIBUTE_IN_GROUP_NAME);
    _xmlParser.readToken();
    expectEndTag(tag);
    if (_context.getGroups().contains(name)) {
      return FixedCondition.TRUE;
    } else {
      return FixedCondition.FALSE;
    }
  }

  /**
   * Reads a list of actions, the start tag is read already.
   *
   * @param tag the expected tag
   * @return the actions, or {@code null} if the list is empty
   */
  private List<FactProcessor> readActions(final String tag) {
    expectStartTag(tag);
    // After the start tag, a nested start tag means actions follow.
    int token = _xmlParser.readToken();
    if (token == XmlParser.TOKEN_START_ELEMENT) {
      // actions found
    } else {
      if (token != XmlParser.TOKEN_END_ELEMENT && !tag.equals(_xmlParser.getTagName())) {
        throw constructException(_xmlParser);
      } else { // an empty action list is ignored
        return null;
      }
    }
    final ArrayList<FactProcessor> result = new ArrayList<FactProcessor>();
    // Each processor ends on its own closing tag, so the next token is either the next action's
    // start tag or the closing tag checked below.
    do {
      final FactProcessor factProcessor = create(FactProcessor.class, _xmlParser.getTagName(), false);
      result.add(factProcessor);
      token = _xmlParser.readToken();
    } while (token == XmlParser.TOKEN_START_ELEMENT);
    expectEndTag(tag);
    return result;
  }

  /**
   * Unlike readFactProvider it never returns null: the current token must be a start tag,
   * otherwise constructException throws.
   */
  private FactProcessor readFactProcessor() {
    if (XmlParser.TOKEN_START_ELEMENT != _xmlParser.lastToken()) {
      throw constructException(_xmlParser);
    }
    return create(FactProcessor.class, _xmlParser.getTagName(), false);
  }

  /**
   * Builds the object for the current start tag; every path consumes the element through its
   * closing tag. withPart is true only for the fact directly under WITH.
   */
  private <T> T create(final Class<T> type, final String tag, final boolean withPart) {

    // handle cross cutting facts & conditions

    if (TAG_PROPERTY.equals(tag)) {
      final Property property = readProperty();
      return type.cast(property);
    }

    // Only directly under WITH does NOT become a BooleanFact around a NotCondition; elsewhere a
    // fact-typed NOT reaches the NotFact factory.
    if (withPart && TAG_NOT.equals(tag)) {
      final Condition condition = readCondition();
      return type.cast(BooleanFact.on(condition));
    }

    // fallback to the registered factories

    final boolean isFact = type == FactProvider.class || type == FactProcessor.class;
    final String typeName = isFact ? "Fact" : "Condition";
    // Builds a fully qualified name in this package, where Rule and the registered classes live:
    // GREATER_THAN as a condition gives GreaterThanCondition, ADD as a fact gives AddFact. It
    // matches the key register stored via Class.getName.
    final String classname = Rule.class.getPackage().getName() + '.' + toClassName(tag) + typeName;
    final Factory<?, RuleParser> factory = FACTORIES.get(classname);

    if (factory != null) {
      final Object instance = factory.create(this);
      return type.cast(instance);
    }

    // A fact tag without a factory is read as a condition and wrapped, so EQUAL under WITH yields
    // a BooleanFact of an EqualCondition; an unknown tag then fails inside this nested
    // readCondition.
    if (isFact) {
      final Condition condition = readCondition();
      return type.cast(BooleanFact.on(condition));
    }

    if (type == Condition.class) {
      // TRUE and FALSE have no factories, so as conditions they are handled here and must be empty
      // elements.
      if (TAG_TRUE.equals(tag)) {
        readToken(XmlParser.TOKEN_END_ELEMENT);
        return type.cast(FixedCondition.on(true));
      }
      if (TAG_FALSE.equals(tag)) {
        readToken(XmlParser.TOKEN_END_ELEMENT);
        return type.cast(FixedCondition.on(false));
      }
    }
    throw new XmlParsingError("unexpected tag '" + tag + '\'');
  }

  /**
   * service and id are required and trimmed, and delay is optional and parsed as a long, so a
   * non-numeric delay throws NumberFormatException. An optional CONDITION and any number of PARAM
   * elements follow; the closing SCHEDULE tag is current on return.
   */
  private FactService readFactService() {
    final FactService factService = new FactService();
    final Map<String, String> attributes = readAttributes(2, 3, ATTRIBUTE_FACT_SERVICE, ATTRIBUTE_FACT_SERVICE_ID, ATTRIBUTE_FACT_SERVICE_DELAY);
    final String service = attributes.get(ATTRIBUTE_FACT_SERVICE);
    if (StringUtil.isEmpty(service)) {
      throw new IllegalArgumentException("must define the service name!");
    }
    factService.setService(service.trim());
    final String identifier = attributes.get(ATTRIBUTE_FACT_SERVICE_ID);
    if (StringUtil.isEmpty(identifier)) {
      throw new IllegalArgumentException("must define an identifier!");
    }
    factService.setIdentifier(identifier.trim());

    final String delay = attributes.get(ATTRIBUTE_FACT_SERVICE_DELAY);
    if (delay != null) {
      factService.setDelay(Long.parseLong(delay.trim()));
    }

    // With no children, the attributes are followed directly by the closing tag.
    if (isEndTag(TAG_SCHEDULE)) {
      return factService;
    }

    expectToken(XmlParser.TOKEN_START_ELEMENT);
    final String tag = _xmlParser.getTagName();
    // CONDITION must come before any PARAM; afterwards the token past its closing tag is read.
    if (TAG_CONDITION.equals(tag)) {
      _xmlParser.readToken();
      factService.setCondition(readCondition());
      readEndTag(TAG_CONDITION);
      _xmlParser.readToken();
    }

    final Map<String, FactProvider> params = factService.getParams();
    // Each PARAM needs a single name attribute and one nested fact; a repeated name is rejected
    // before its fact is read.
    while (isStartTag(TAG_PARAM)) {
      final String name = readAttribute(ATTRIBUTE_PARAM_NAME);
      // throw exception if there is already an entry for the same key!
      if (params.containsKey(name)) {
        throw new XmlParsingError("duplicate parameter definition for '" + name + '\'');
      }
      _xmlParser.readToken();
      final FactProvider factProvider = readFactProvider(false);
      // readFactProvider returns null only when the current token is not a start tag, so
      // verifyLastToken then always throws, e.g. 'missing content for tag PARAM' for an empty
      // PARAM.
      if (factProvider == null) { // that's an invalid parameter as no fact expression is declared, in that
        // case stop immediately i.e. without reading further tokens
        verifyLastToken(XmlParser.TOKEN_START_ELEMENT);
      }
      params.put(name, factProvider);
      readEndTag(TAG_PARAM);
      _xmlParser.readToken();
    }

    // Only the name is checked: the first token that is not a PARAM start tag must be named
    // SCHEDULE.
    expectTag(TAG_SCHEDULE);
    return factService;
  }

  /**
   * Returns null when the current token is not a start tag, which callers use as the end of a list
   * of facts. TRUE and FALSE become boolean facts and must be empty; other tags go to create. The
   * element's closing tag is current on return.
   */
  private FactProvider readFactProvider(final boolean withPart) {
    if (_xmlParser.lastToken() != XmlParser.TOKEN_START_ELEMENT) {
      return null;
    }

    final String tag = _xmlParser.getTagName();
    final FactProvider result;
    if (TAG_TRUE.equals(tag)) {
      result = BooleanFact.on(true);
      _xmlParser.readToken();
    } else if (TAG_FALSE.equals(tag)) {
      result = BooleanFact.on(false);
      _xmlParser.readToken();
    } else if (TAG_PROPERTY.equals(tag)) {
      result = readProperty();
    } else {
      result = create(FactProvider.class, tag, withPart);
    }
    expectEndTag(tag);
    return result;
  }

  /**
   * Does nothing when the current token matches; otherwise throws an XmlParsingError whose message
   * depends on the kind of token found.
   */
  private void verifyLastToken(final int expectedToken) {
    if (expectedToken != _xmlParser.lastToken()) {
      switch (_xmlParser.lastToken()) {
        case XmlParser.TOKEN_START_ELEMENT:
          throw new XmlParsingError("unexpected tag " + _xmlParser.getTagName());
        case XmlParser.TOKEN_END_ELEMENT:
          throw new XmlParsingError("missing content for tag " + _xmlParser.getTagName());
        case XmlParser.TOKEN_ATTRIBUTE:
          throw new XmlParsingError("unexpected attribute: " + _xmlParser.getAttributeName() + '=' + _xmlParser.getAttributeValue());
        case XmlParser.TOKEN_TEXT:
          // fall-thru
        case XmlParser.TOKEN_CDATA:
          throw new XmlParsingError("unexpected text node: " + _xmlParser.getTextValue());
        case XmlParser.TOKEN_EOF:
          throw new XmlParsingError("missing content");
        default:
          throw new XmlParsingError("unexpected token: " + XmlParsers.getTokenName(_xmlParser.lastToken()));
      }
    }
  }

  /**
   * PROPERTY needs exactly two attributes out of name, source and gadget, then its closing tag.
   * name is checked separately because source plus gadget would also meet the count. Verification
   * uses the failure handler whatever the validating flag says.
   */
  private Property readProperty() {
    expectStartTag(TAG_PROPERTY);
    final Map<String, String> attributes = readAttributes(2, 2, ATTRIBUTE_PROPERTY_NAME, ATTRIBUTE_PROPERTY_SOURCE, ATTRIBUTE_PROPERTY_GADGET);
    final String name = attributes.get(ATTRIBUTE_PROPERTY_NAME);
    if (name == null) {
      throw new IllegalStateException("missing attribute: " + ATTRIBUTE_PROPERTY_NAME);
    }
    final String gadget;
    // With name present and the count capped at two, only one of source and gadget can be set.
    if (attributes.containsKey(ATTRIBUTE_PROPERTY_SOURCE)) {
      gadget = attributes.get(ATTRIBUTE_PROPERTY_SOURCE);
    } else {
      gadget = attributes.get(ATTRIBUTE_PROPERTY_GADGET);
    }
    final Property property = Property.on(gadget, name);
    property.verify(getFailureHandler());
    expectEndTag(TAG_PROPERTY);
    return property;
  }

  /**
   * Converts a string in a class name by removing the '_' chars and capitalize the words.
   * <code>SHOW_PERMISSION_MESSAGE</code> gets <code>ShowPermissionMessage</code>.
   * Therefor, no local language specifics are considered.
   *
   * @param tag string to convert
   * @return the converted string
   */
  private String toClassName(final String tag) {
    // Lower-cases each character not at the start or after an underscore, so not_null and NOT_NULL
    // both give NotNull, and repeated underscores collapse.
    final int len = tag.length();
    final StringBuilder result = new StringBuilder(len);
    boolean capitalize = true;
    for (int i = 0; i < len; i++) {
      final char c = tag.charAt(i);
      if (c == '_') {
        capitalize = true;
      } else {
        result.append(capitalize ? Character.toUpperCase(c) : Character.toLowerCase(c));
        capitalize = false;
      }
    }
    return result.toString();
  }

  /**
   * Both checks look at the current token only and never advance the parser.
   */
  private boolean isStartTag(final String tag) {
    return _xmlParser.lastToken() == XmlParser.TOKEN_START_ELEMENT && tag.equals(_xmlParser.getTagName());
  }

  private boolean isEndTag(final String tag) {
    return _xmlParser.lastToken() == XmlParser.TOKEN_END_ELEMENT && tag.equals(_xmlParser.getTagName());
  }

  /**
   * Any tag other than RULE or ON_ followed by a Rule.Scope constant name, e.g. ON_FOO, is
   * rejected with the same message.
   */
  private Rule.Scope tag2scope(final String tag) {
    if (TAG_RULE.equals(tag)) {
      return null; // scope not defined by this tag
    }
    if (!tag.startsWith(TAG_ON_)) {
      throw new IllegalArgumentException("unrecognized tag '" + tag + "' inside '" + TAG_RULES + '\'');
    }
    try {
      return Rule.Scope.valueOf(tag.substring(TAG_ON_.length()));
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("unrecognized tag '" + tag + "' inside '" + TAG_RULES + '\'');
    }
  }

  /**
   * Advances one token, which must be an attribute with the given name; that attribute stays
   * current, so callers must read on themselves.
   */
  private String readAttribute(final String expectedAttribute) {
    readToken(XmlParser.TOKEN_ATTRIBUTE);
    if (!expectedAttribute.equals(_xmlParser.getAttributeName())) {
      throw new IllegalStateException("unrecognized attribute '" + _xmlParser.getAttributeName()
          + "', expected '" + expectedAttribute + '\'');
    }
    return _xmlParser.getAttributeValue();
  }

  /**
   * Reads at most maximumCount attributes, each from expectedAttributes and each at most once, and
   * always reads one token beyond them, which is current on return. With (2, 2, name, source,
   * gadget), name and source are stored and the next token must not be an attribute. With only
   * name, one entry is below the minimum and the error lists source, leaving out the deprecated
   * gadget.
   */
  private Map<String, String> readAttributes(final int minimumCount, final int maximumCount, final String... expectedAttributes) {
    final Map<String, String> result = new HashMap<String, String>(minimumCount);
    final Set<String> validAttributes = new HashSet<String>(Arrays.asList(expectedAttributes));

    int token;
    while (true) {
      token = _xmlParser.readToken();
      // The bound is tested after reading, so the token read after the last allowed attribute is
      // inspected below instead of stored.
      if (validAttributes.isEmpty() || maximumCount == result.size()) {
        break;
      } else if (token != XmlParser.TOKEN_ATTRIBUTE) {
        if (result.size() < minimumCount) {
          // do not report DEPRECATED_ATTRIBUTES
          validAttributes.removeAll(DEPRECATED_ATTRIBUTES);
          final List<String> misstingAttributes = new ArrayList<String>(validAttributes);
          Collections.sort(misstingAttributes);
          throw new IllegalStateException("missing attribute: " + StringUtil.toString(misstingAttributes));
        }
        // no more attributes and result.size() >= minimumCount
        return result;
      }
      final String attributeName = _xmlParser.getAttributeName();
      // Removing from the set rejects both unknown names and a second use of the same name.
      if (!validAttributes.remove(attributeName)) {
        throw new IllegalStateException("expected one of these attributes "
            + Arrays.asList(expectedAttributes) + ", got '" + attributeName + '\'');
      }
      result.put(attributeName, _xmlParser.getAttributeValue());
    }

    // Reached once the maximum is met or no names are left; a further attribute token here means
    // too many.
    if (token == XmlParser.TOKEN_ATTRIBUTE) {
      throw new IllegalStateException("too many attributes, expected '" + maximumCount + "' at max");
    }
    return result;
  }

  /**
   * The read methods advance one token before checking, while the expect methods check the current
   * token only; mixing them up shifts the parser by one token.
   */
  private void readTag(final String expectedTag) {
    readToken(XmlParser.TOKEN_START_ELEMENT);
    expectTag(expectedTag);
  }

  private void readEndTag(final String expectedTag) {
    readToken(XmlParser.TOKEN_END_ELEMENT);
    expectTag(expectedTag);
  }

  private void expectStartTag(final String tag) {
    expectToken(XmlParser.TOKEN_START_ELEMENT);
    expectTag(tag);
  }

  private void expectEndTag(final String tag) {
    expectToken(XmlParser.TOKEN_END_ELEMENT);
    expectTag(tag);
  }

  /**
   * Compares the name only, so callers check the token type first where it matters.
   */
  private void expectTag(final String expectedTag) {
    if (!expectedTag.equals(_xmlParser.getTagName())) {
      throw new IllegalStateException("expected tag '" + expectedTag + "', got '" + _xmlParser.getTagName() + '\'');
    }
  }

  private void readToken(final int expectedToken) {
    _xmlParser.readToken();
    expectToken(expectedToken);
  }

  private void expectToken(final int token) {
    final int lastToken = _xmlParser.lastToken();
    if (token != lastToken) {
      throw new IllegalStateException("expected token '" + _xmlParser.getTokenName(token)
          + "', got '" + _xmlParser.getTokenName(lastToken) + '\'');
    }
  }

  private FailureHandler getFailureHandler() {
    return _context.getFailureHandler();
  }

  /**
   * Stores the factory under the fully qualified class name, which create rebuilds from a tag
   * name.
   */
  private static <T> void register(final Class<T> type, final Factory<T, RuleParser> factory) {
    FACTORIES.put(type.getName(), factory);
  }

  // internal factory

  private static abstract class AbstractFactBasedConditionFactory<T extends AbstractFactBasedCondition>
      implements Factory<T, RuleParser> {

    /**
     * Builds the empty condition, reading any attribute of its own, such as regex for MATCHES.
     */
    abstract T newInstance(final RuleParser ruleParser);

    @Override
    public final T create(final RuleParser ruleParser) throws FactoryException {
      // After newInstance, reads nested facts until a token is not a start tag, normally the
      // condition's closing tag, which readCondition then checks. Verification runs only when the
      // context is validating.
      T result = newInstance(ruleParser);
      while (true) {
        ruleParser.getXmlParser().readToken();
        final FactProvider factProvider = ruleParser.readFactProvider(false);
        if (factProvider == null) {
          break;
        }
        result.add(factProvider);
      }
      if (ruleParser.isValidating()) {
        result.verify(ruleParser.getFailureHandler());
      }
      return result;
    }
  }

  private static abstract class AbstractComposedConditionFactory<T extends AbstractComposedCondition>
      implements Factory<T, RuleParser> {

    abstract T newInstance();

    @Override
    public final T create(final RuleParser parser) throws FactoryException {
      // Ends at the first end tag of any name, whose name readCondition then checks; any token
      // other than a nested start tag or an end tag throws.
      final T result = newInstance();
      while (true) {
        final int token = parser.getXmlParser().readToken();
        if (token == XmlParser.TOKEN_END_ELEMENT) {
          break;
        }
        if (token != XmlParser.TOKEN_START_ELEMENT) {
          throw constructException(parser.getXmlParser());
        }
        final Condition condition = parser.readCondition();
        if (condition != null) {
          result.add(condition);
        }
      }
      if (parser.isValidating()) {
        result.verify(parser.getFailureHandler());
      }
      return result;
    }
  }

  /**
   * Each branch throws, so a caller's throw constructException(...) is never reached; the
   * FactoryException return type only lets callers write it as a throw statement. The message
   * depends on the kind of the current token.
   */
  private static FactoryException constructException(final XmlParser xmlParser) {
    switch (xmlParser.lastToken()) {
      case XmlParser.TOKEN_START_ELEMENT:
        throw new FactoryException("Unexpected tag: '" + xmlParser.getTagName() + '\'');
      case XmlParser.TOKEN_END_ELEMENT:
        throw new FactoryException("Unexpected closing tag: '" + xmlParser.getTagName() + '\'');
      case XmlParser.TOKEN_ATTRIBUTE:
        throw new FactoryException("Unexpected attribute: '" + xmlParser.getAttributeName() + '\'');
      case XmlParser.TOKEN_TEXT:
        // fall-thru
      case XmlParser.TOKEN_CDATA:
        throw new FactoryException("Unexpected text content: '" + xmlParser.getTextValue() + '\'');
      case XmlParser.TOKEN_EOF:
        throw new FactoryException("Unexpected EOF");
      default:
        throw new FactoryException("Parsing error");
    }
  }
}
