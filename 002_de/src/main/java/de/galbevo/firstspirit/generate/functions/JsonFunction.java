/*
 * Implements the #json template function, which evaluates its single unnamed parameter and turns
 * the result into a JSON element through a shared handler registry, using a generation context
 * built from the evaluator. At parse time, checkSyntax requires exactly one parameter; when that
 * parameter is a list or set literal, it evaluates the literal to reject maps with non-string
 * keys. The static methods marked with ApiDoc read and edit JSON pairs, objects and arrays, and
 * they convert incoming template values through the same registry before storing them. filter and
 * mapKeys build new objects, recursing into nested objects and into objects held directly in
 * arrays.
 */
package de.galbevo.firstspirit.generate.functions;

import de.galbevo.common.ApiDoc;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.generate.AbstractGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContextImpl;
import de.galbevo.firstspirit.generate.functions.json.JsonHandlerRegistry;
import de.galbevo.firstspirit.json.JsonArray;
import de.galbevo.firstspirit.json.JsonArrayImpl;
import de.galbevo.firstspirit.json.JsonElement;
import de.galbevo.firstspirit.json.JsonObject;
import de.galbevo.firstspirit.json.JsonPair;
import de.galbevo.firstspirit.parser.EvaluatorImpl;
import de.galbevo.firstspirit.parser.Lambda;
import de.galbevo.firstspirit.parser.impl.ListExpression;
import de.galbevo.firstspirit.parser.impl.MethodImpl;
import de.galbevo.firstspirit.parser.impl.NamedParameter;
import de.galbevo.firstspirit.parser.impl.SetExpression;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Method implementation for {@code #json}-expressions.
 */
public class JsonFunction extends MethodImpl
{
  /**
   * One registry serves the instance eval and all static helpers. It is also handed to each
   * context it creates, so nested values are converted by the same handlers.
   */
  private static final JsonHandlerRegistry REGISTRY = new JsonHandlerRegistry.DefaultJsonHandlerRegistry();

  public static final String NAME = "json";

  public static final Class<JsonFunction> LOGGER = JsonFunction.class;

  /**
   * constructor
   */
  public JsonFunction()
  {
    super( NAME, -1, -1 );
  }

  @Override
  public void addParameter( final Expression param ) throws ParsingError
  {
    // support only unnamed parameters
    if (param instanceof NamedParameter) {
      // Named parameters are rejected while parsing and reported at the parameter's own source
      // position, so only positional parameters reach the superclass.
      throw new ParsingError("Invalid parameter " + ((NamedParameter) param).getName(), param.getSourceLine(), param.getCurrentSourceColumn());
    }
    super.addParameter( param );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object eval( final Evaluator evaluator ) throws Exception
  {
    final List<Expression> params = getParameters();
    // Only the first parameter is read; checkSyntax rejects any parameter count other than one.
    final Expression param = params.get( 0 );
    final Object value = param.eval( evaluator );

    // The evaluator is cast to AbstractGenerationContext, so this works only when templates are
    // evaluated inside a generation context; any other Evaluator causes a ClassCastException.
    return REGISTRY.handle( JsonGenerationContextImpl.create( (AbstractGenerationContext) evaluator, REGISTRY ), value );
  }

  @ApiDoc( since = "5.2.190507", comment = "The name of a json object entry." )
  public static String name( final Evaluator evaluator, final JsonPair self )
  {
    return self.getKey();
  }

  @ApiDoc( since = "5.2.190507", comment = "The raw value of a json object entry." )
  public static Object value( final Evaluator evaluator, final JsonPair self )
  {
    // Unwraps the JsonElement to its plain value, so a filter lambda compares raw strings or
    // numbers rather than wrapper objects.
    return self.getValue().getValue();
  }


  @ApiDoc( since = "5.2.190507", comment = "Adds (or replaces) a value with the specified key to this json object." )
  public static JsonObject set( final Evaluator evaluator, final JsonObject target, final String name, final Object value )
  {
    // The template value is converted first, so any kind the registry handles can be stored,
    // including lists and maps.
    final JsonElement<?> jsonElement = REGISTRY.handle( JsonGenerationContextImpl.create( (AbstractGenerationContext) evaluator, REGISTRY ), value );
    // The key is removed before the put, so the new pair takes the place of any existing entry
    // with that key.
    target.remove( name );
    target.put( JsonPair.of( name, jsonElement ) );
    return target;
  }

  @ApiDoc( since = "5.2.190507", comment = "Removes the value with the specified key from this json object." )
  public static JsonObject removeKey( final Evaluator evaluator, final JsonObject target, final String key )
  {
    return target.remove( key );
  }

  @Override
  public void checkSyntax() throws ParsingError
  {
    // Only list and set literals are checked further; other single-parameter expressions pass
    // without inspection.
    if( getChildCount() == 1 ) {
      final Expression expression = getParameters().get( 0 );
      if( expression instanceof ListExpression ) {
        Object evaluatedObject = null;
        try {
          // The literal is evaluated with a fresh EvaluatorImpl that has no template context, and
          // any failure comes out as a RuntimeException rather than a ParsingError.
          evaluatedObject = expression.eval( new EvaluatorImpl() );
        } catch (Exception e) {
          // Dann klappt aber irgendwas nicht...
          throw new RuntimeException(e);
        }
        // Checks only maps that are direct elements of the list. For example, [{"a":1},{1:2}]
        // fails on the second map, but a map inside a nested list is not reached.
        checkArraySyntax( evaluatedObject );
      } else if( expression instanceof SetExpression ) {
        // set expression are represented as map
        Object evaluatedObject = null;
        try {
          evaluatedObject = expression.eval( new EvaluatorImpl() );
        } catch (Exception e) {
          // Dann klappt aber irgendwas nicht...
          throw new RuntimeException(e);
        }
        checkMapSyntax( evaluatedObject );
      }
    } else {
      throw new ParsingError( "Invalid number of parameters!", getSourceLine(), getSourceColumn() );
    }
  }

  void checkArraySyntax( final Object evaluatedObject ) throws ParsingError
  {
    if( evaluatedObject instanceof Collection ) {
      // Non-map elements such as strings or nested lists are dropped here and never checked.
      final List<Map<?, ?>> listOfSetExpressions = (( Collection<?> ) evaluatedObject).stream()
          .filter( e -> e instanceof Map )
          .map( e -> ( Map<?, ? > ) e )
          .collect( Collectors.toList() );
      for( final Map<?, ? > map : listOfSetExpressions ) {
        checkMapSyntax( map );
      }
    }
  }

  private void checkMapSyntax( final Object evaluatedObject ) throws ParsingError
  {
    if( evaluatedObject instanceof Map ) {
      final Map<?, ? > keys = ( Map< ?, ?> ) evaluatedObject;
      // A single non-string key is enough to fail: {"a":1, 2:"b"} gives a count of 1 and raises
      // the error.
      final long amountOfNotStringKeys = keys.keySet().stream().filter( e -> !( e instanceof String ) ).count();
      if( amountOfNotStringKeys > 0 ) {
        throw new ParsingError( "Only Strings are allowed as a map key in the context of json.", getSourceLine(), getSourceColumn() );
      }
    }
  }

  @ApiDoc( since = "5.2.190507", comment = "Delivers a new json object where all entries fulfilled the specified condition. The condition operates "
      + "on pairs, available accessors for pairs are 'name' and 'value'. Filtering is performed recursively." )
  public static JsonObject filter( final Evaluator evaluator, final JsonObject source, final Lambda lambda )
  {
    final JsonObject target = JsonObject.create();
    // The lambda runs twice for each pair, once on the original pair and once after recursion, and
    // a pair is kept only if both calls return Boolean.TRUE. Null, or any other result, drops the
    // pair. For example, a lambda that accepts only non-empty values may accept a nested object at
    // first and then reject it once its children have all been filtered out.
    source.pairs().stream()
        .filter( pair -> Boolean.TRUE.equals( lambda.eval( pair ) ) )
        .map( pair -> filterRecursively( evaluator, pair, lambda ) )
        .filter( pair -> Boolean.TRUE.equals( lambda.eval( pair ) ) )
        .forEach( target::put );

    return target;
  }

  @ApiDoc( since = "5.2.190507", comment = "Delivers a new json object with mapped keys. Mapping is performed recursively." )
  public static JsonObject mapKeys( final Evaluator evaluator, final JsonObject source, final Lambda lambda )
  {
    final JsonObject target = JsonObject.create();
    source.pairs().forEach( pair -> {
      // Unlike filter, the lambda receives the key string, not the pair. Its result goes through
      // String.valueOf, so a null result becomes the key "null" and a number 5 becomes "5".
      final String newKey = String.valueOf( lambda.eval( pair.getKey() ) );
      final JsonElement<?> value = pair.getValue();
      target.put( newKey, mapKeysRecursively( evaluator, value, lambda ) );
    } );

    return target;
  }

  @ApiDoc( since = "5.2.190507", comment = "Adds an entry to this JsonArray. Returns the modified JsonArray." )
  public static JsonArray add( final Evaluator evaluator, final JsonArray target, final Object value )
  {
    // The value goes through the registry, so a template list is added as one nested JsonArray,
    // not as separate entries; addAll is the method that adds entries one by one.
    final JsonElement<?> jsonElement = REGISTRY.handle( JsonGenerationContextImpl.create( (AbstractGenerationContext) evaluator, REGISTRY ), value );
    target.add( jsonElement );
    return target;
  }

  @ApiDoc( since = "5.2.190507", comment = "Removes an entry from this JsonArray. Returns the modified JsonArray." )
  public static JsonArray remove( final Evaluator evaluator, final JsonArray target, final Object value )
  {
    final JsonElement<?> jsonElement = REGISTRY.handle( JsonGenerationContextImpl.create( (AbstractGenerationContext) evaluator, REGISTRY ), value );
    // The element to remove is converted the same way as in add, so removal compares converted
    // JSON elements, not raw template values.
    target.remove( jsonElement );
    return target;
  }

  @ApiDoc( since = "5.2.190507", comment = "Removes a collection of entries from this JsonArray. Returns the modified JsonArray." )
  public static JsonArray removeAll( final Evaluator evaluator, final JsonArray target, final Object value )
  {
    final JsonElement<?> jsonElement = REGISTRY.handle( JsonGenerationContextImpl.create( (AbstractGenerationContext) evaluator, REGISTRY ), value );
    // Only a value that converts to a JsonArray is accepted; a single value logs a warning and
    // leaves target unchanged.
    if( jsonElement instanceof JsonArray ) {
      // Removes each entry of the converted array from target, not the array as one nested
      // element.
      return target.remove( ( (JsonArray) jsonElement ).values() );
    } else {
      evaluator.logWarning( "#removeAll only supported for collections but was '" + jsonElement.getClass() + "' - use #remove instead" );
      return target;
    }
  }

  @ApiDoc( since = "5.2.190507", comment = "Adds a collection of entries to this JsonArray. Returns the modified JsonArray." )
  public static JsonArray addAll( final Evaluator evaluator, final JsonArray target, final Object value )
  {
    final JsonElement<?> jsonElement = REGISTRY.handle( JsonGenerationContextImpl.create( (AbstractGenerationContext) evaluator, REGISTRY ), value );
    if( jsonElement instanceof JsonArray ) {
      // Adds the converted array's entries one by one, so [1,2] adds two entries rather than one
      // nested array.
      return target.add( ( (JsonArray) jsonElement ).values() );
    } else {
      evaluator.logWarning( "#addAll only supported for collections but was '" + jsonElement.getClass() + "' - use #add instead" );
      return target;
    }
  }



  private static JsonPair filterRecursively( final Evaluator evaluator, final JsonPair pair, final Lambda lambda )
  {
    final JsonElement<?> value = pair.getValue();
    // Nested objects are filtered through the public filter, so the same lambda applies at every
    // object depth.
    if( value instanceof JsonObject ) {
      final String name = pair.getKey();
      final JsonObject newValue = filter( evaluator, (JsonObject) value, lambda );
      return JsonPair.of( name, newValue );
    } else if( value instanceof JsonArray ) {
      final String name = pair.getKey();
      // Arrays are rebuilt so that only their direct object elements are filtered. Nested arrays
      // and primitives are kept as they are, so in [[{...}]] the inner object is not filtered.
      final List<JsonElement<?>> newList = (( JsonArray ) value).stream()
          .map( jsonValue -> {
            if( jsonValue instanceof JsonObject ) {
              return filter( evaluator, (JsonObject) jsonValue, lambda );
            } else {
              return jsonValue;
            }
          } )
          .collect( Collectors.toList() );
      // A new JsonArrayImpl is built from the stream result, and the pair keeps its key with the
      // rebuilt array as its value.
      return JsonPair.of( name, new JsonArrayImpl( newList ) );
    } else {
      // Primitive values are returned in the same pair; only the lambda calls in filter decide
      // whether they stay.
      return pair;
    }
  }

  private static JsonElement<?> mapKeysRecursively( final Evaluator evaluator, final JsonElement<?> value, final Lambda lambda )
  {
    if( value instanceof JsonObject ) {
      // Nested objects go back through mapKeys, so every object level gets its keys renamed with
      // the same lambda.
      return mapKeys( evaluator, (JsonObject) value, lambda );
    } else if( value instanceof JsonArray ) {
      // As in filterRecursively, only objects directly inside an array are mapped; an array nested
      // in an array keeps its objects' keys unchanged.
      final List<JsonElement<?>> newList = (( JsonArray ) value).stream()
          .map( jsonValue -> {
            if( jsonValue instanceof JsonObject ) {
              return mapKeys( evaluator, (JsonObject) jsonValue, lambda );
            } else {
              return jsonValue;
            }
          } )
          .collect( Collectors.toList() );
      return new JsonArrayImpl( newList );
    } else {
      return value;
    }
  }

}
