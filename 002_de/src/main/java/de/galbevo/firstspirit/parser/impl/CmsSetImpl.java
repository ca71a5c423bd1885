/*
 * Turns a CMS_SET target expression into an assignment and carries it out when printed. The
 * constructor sorts the target into one of four kinds: a plain identifier, a dotted expression
 * whose last accessible is split off into _attribute, a get-expression, or anything else, which is
 * rejected. The value expression is attached afterwards through setValueExpression, and print,
 * printSource and getInfo all dereference it, so it has to be set first. print evaluates the value
 * and then picks one of four write paths: a variable, a set call on an object, or a set call with
 * a key. printSource rebuilds the tag in either its inline form or its block form.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.CmsSet;
import de.galbevo.firstspirit.access.template.Constant;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateElement;
import de.galbevo.firstspirit.parser.eval.Undefined;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;

/**
 * Representation of the CMS_SET tag.
 * <p/>
 * <p> The syntax format for the tag is:
 * <pre>$CMS_SET(var, expr)$</pre>
 * or
 * <pre>
 *     $CMS_SET(var)$
 *          text
 *     $CMS_END_SET$</pre>
 * <p/>
 * The semantic enforces the CMS_SET macro to replace var value with the result of the
 * evaluation of expressing expr.
 */
public class CmsSetImpl extends AbstractPrintable implements CmsSet {
    private final Expression _variableExpression;
    private final AbstractAccessible _attribute;

    private Expression _valueExpression;
    private boolean _legacyMode = false;

    public CmsSetImpl( final Expression expr, final int line, final int col ) {
        super( line, col );
        if ( expr instanceof Identifier ) {
            _variableExpression = expr;
            _attribute = null;
            // Names starting with '#' are system variables and cannot be assigned, so for example
            // $CMS_SET(#global, 1)$ fails at parse time.
            if ( _variableExpression.toString().charAt( 0 ) == '#' ) {
                throw new ParsingError( "cannot set system variable '" + _variableExpression + "'",
                    _variableExpression.getSourceLine(), _variableExpression.getSourceColumn() );
            }
        }
        else if ( expr instanceof DottedExpression ) {
            final DottedExpression dottedExpression = (DottedExpression) expr;

            final Expression startExpression = dottedExpression.getStartExpression();
            // A target such as "abc".x starts with a literal, and expectedIdentifier always throws
            // for it.
            if ( startExpression instanceof Constant ) {
                // "abc".something = ...
                expectedIdentifier( startExpression );
            }

            // Detaches the last accessible, so for foo.bar.baz the attribute becomes baz and the
            // dotted expression shrinks to foo.bar; a method call there, as in foo.bar(1), is
            // rejected because it cannot be assigned to.
            _attribute = dottedExpression.removeLastAccessible();
            if ( _attribute instanceof MethodImpl ) {
                // foo.bar(param) = 42 -> invalid
                throw new ParsingError( "invalid expression '" + _attribute + "'",
                    _attribute.getSourceLine(), _attribute.getSourceColumn() );
            }

            // After the split, foo.bar leaves a single child, so the target is foo itself rather
            // than a one-element dotted wrapper.
            if ( dottedExpression.getChildCount() == 1 ) {
                _variableExpression = (Expression) dottedExpression.getChildAt( 0 );
            }
            else {
                _variableExpression = dottedExpression;
            }
        }
        else if ( expr instanceof GetExpression ) {
            _variableExpression = expr;
            _attribute = null;
        }
        else {
            _variableExpression = expr;
            _attribute = null;
            // Reaching this branch always ends in a ParsingError; the fields are assigned first so
            // the final fields are definitely set.
            expectedIdentifier( expr );
        }
    }

    /**
     * Never returns normally; a literal gets a more specific message than other non-identifier
     * expressions.
     */
    private void expectedIdentifier( final Expression expr ) {
        if ( expr instanceof Constant ) {
            throw new ParsingError( "cannot assign to a constant - " + "'" + expr + "' is no valid identifier",
                expr.getSourceLine(), expr.getSourceColumn() );
        }

        throw new ParsingError( "'" + expr + "' is no valid identifier, " + "can only assign to an identifier",
            expr.getSourceLine(), expr.getSourceColumn() );
    }

    public String getVariableExpression() {
        return _variableExpression.toString();
    }

    public void setValueExpression( Expression value ) {
        _valueExpression = value;
    }

    @Override
    public TemplateElement getExpression() {
        return _valueExpression;
    }

    /**
     * Two children are the target and the value; with a split-off attribute, the attribute sits
     * between them, giving three.
     */
    @Override
    public int getChildCount() {
        if ( _attribute == null ) {
            return 2;
        }

        return 3;
    }

    @Override
    public TemplateElement getChildAt( int index ) {
        // Index 2 is valid only when an attribute exists; otherwise it falls through to the
        // IndexOutOfBoundsException below.
        switch ( index ) {
            case 0:
                return _variableExpression;
            case 1:
                if ( _attribute == null ) {
                    return _valueExpression;
                }

                return _attribute;
            case 2:
                if ( _attribute != null ) {
                    return _valueExpression;
                }
        }

        throw new IndexOutOfBoundsException( Integer.toString( index ) );
    }

    @Override
    public void print( final Evaluator evaluator ) throws IOException {
        try {
            Object value = _valueExpression.eval( evaluator );
            // An Undefined result is reported and then replaced by null, so the target is set to
            // null rather than to the Undefined marker.
            if ( value instanceof Undefined ) {
                ((Undefined) value).warn( evaluator );

                final String message = ((Undefined) value).getErrorMessage();
                // The log names the attribute when there is one, otherwise the whole target.
                final String var = _attribute != null ? _attribute.toString() : _variableExpression.toString();
                evaluator.logInfo( "Setting '" + var + "' to 'null'" + " - " + message );

                value = null;
            }

            if ( _legacyMode ) {
                evaluator.logWarning( "CMS_SET - usage of deprecated LEGACY mode" );
                // Legacy mode stores the value's toString result, invoked through the evaluator,
                // instead of the value itself.
                value = evaluator.invokeMethod( value, "toString", Collections.emptyList() );
            }

            // $CMS_SET(x.get(k), v)$-style targets become a set(arg, value) call on the object the
            // get reads from.
            if ( _variableExpression instanceof GetExpression ) {

                final GetExpression getExpression = (GetExpression) _variableExpression;
                final Object instance = getExpression.getSourceObject( evaluator );
                final Object arg = getExpression.getArgument( evaluator );
                // If the key evaluates to Undefined, the assignment is skipped and only an error
                // is logged.
                if ( arg instanceof Undefined ) {
                    evaluator.logError( ((Undefined) arg).getErrorMessage() );
                    return;
                }
                evaluator.invokeMethod( instance, "set", Arrays.asList( arg, value ) );

            }

            else if ( _attribute == null ) {
                // Without an attribute the target is stored as a template variable under its
                // identifier name.
                evaluator.setVariableValue( ( (Identifier) _variableExpression ).getIdentifierName(), value );

            }

            else if ( _attribute instanceof Attribute ) {
                // foo.bar.var = value

                final Object instance = _variableExpression.eval( evaluator );
                // A null prefix, as with foo.bar when foo is null, logs an error and assigns
                // nothing.
                if ( instance == null ) {
                    evaluator.logError( "expression '" + _variableExpression + "' delivers null" );
                    return;
                }
                if ( instance instanceof Undefined ) {
                    // An Undefined prefix is handed to evaluator.print instead of being assigned
                    // to.
                    evaluator.print( instance );
                    return;
                }
                // For foo.bar.var the prefix foo.bar is evaluated and set("var", value) is invoked
                // on it.
                evaluator.invokeMethod( instance, "set", Arrays.asList( _attribute.getName(), value ) );

            }

            else if ( _attribute instanceof GetAccessible ) {
                // cms_set( map.get(x), value ) -> map.set(x,value)
                // get(dottedExpr.var).get(foo, bar) = x

                final GetAccessible getAccessible = (GetAccessible) _attribute;
                // Child 0 of the get accessible is evaluated against the evaluated prefix to get
                // the receiver. Child 1's first child is the key expression, and its source text,
                // not its value, becomes the key: map.get(x) turns into map.set("x", value).
                final Object on = ( (AbstractAccessible) getAccessible.getChildAt( 0 ) ).eval( _variableExpression.eval( evaluator ), evaluator );
                AbstractExpression where = (AbstractExpression) getAccessible.getChildAt( 1 ).getChildAt( 0 );
                Object o = evaluator.invokeMethod( on, "set", Arrays.asList( where.toString(), value ) );
                if ( o instanceof Undefined ) {
                    evaluator.logError( ((Undefined) o).getErrorMessage() );
                }

            }

            else {
                evaluator.logError( "unsupported '" + _attribute.toString() + "' / " + _attribute.getClass() );
            }
        }
        catch ( Exception e ) {
            // Every failure during evaluation or assignment goes to the inherited rethrowOrLog.
            rethrowOrLog( evaluator, e );
        }
    }

    public void setLegacyMode( boolean value ) {
        _legacyMode = value;
    }

    @Override
    public void printSource( final PrintWriter out ) {
        out.print( Token.TOKEN_CMS_SET.getText() );
        out.print( _variableExpression );
        if ( _attribute != null ) {
            out.print( "." );
            _attribute.printSource( out );
        }

        // A template element as value means the block form, whose body was parsed as text between
        // the tags.
        if ( _valueExpression instanceof TemplateElementImpl ) {
            // Syntax $CMS_SET(x)$~body~$CMS_END_SET$
            out.print( Token.TOKEN_CLOSE.getText() );
            _valueExpression.printSource( out );
            out.print( Token.TOKEN_CMS_END_SET.getText() );
        }

        else {
            // Syntax $CMS_SET( x, 42 )$
            out.print( ", " );
            _valueExpression.printSource( out );
            out.print( Token.TOKEN_CLOSE.getText() );
        }
    }

    @Override
    public String getInfo() {
        // For the block form the body is summarised as ".." after the opening tag, keeping the
        // info short; the inline form uses the inherited description.
        if ( _valueExpression instanceof TemplateElementImpl ) {
            StringWriter sw = new StringWriter();
            PrintWriter out = new PrintWriter( sw );
            out.print( Token.TOKEN_CMS_SET.getText() );
            out.print( _variableExpression );
            if ( _attribute != null ) {
                out.print( "." );
                _attribute.printSource( out );
            }
            out.print( Token.TOKEN_CLOSE.getText() );
            out.print( ".." );
            out.flush();
            return sw.toString();
        }
        else {
            return super.getInfo();
        }
    }

    /**
     * Walks down child 0 while a node has more than one child, so a dotted target foo.bar yields
     * foo. Anything that is not an identifier at the bottom raises IllegalStateException.
     */
    @Override
    public String getVariableName() {
        TemplateElement expr = _variableExpression;
        while ( expr.getChildCount() > 1 ) {
            expr = expr.getChildAt( 0 );
        }

        if ( expr instanceof Identifier ) {
            return ( (Identifier) expr ).getIdentifierName();
        }

        throw new IllegalStateException( expr.toString() + " / " + expr.getClass() );
    }
}
