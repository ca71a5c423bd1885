package de.galbevo.firstspirit.webedit.plugin.report;

import com.google.common.annotations.GwtCompatible;

/**
 * Defines a parameter interface in order to be identified and assigned its value.
 */
@Deprecated
@GwtCompatible
public
interface Parameter<T> extends de.galbevo.firstspirit.client.plugin.report.Parameter<T>
{

    /**
     * @NfsIgnore
     * Returns the name which identifies the parameter value.
     *
     * @return Name which identifies the parameter value.
     */
    @Override
    String getName ();
    
    
    /**
     * Cast parameter value object to parameter type.
     *  
     * @return  parameter value object casted to parameter type.
     */
    T
    cast(
        Object  value
    );
    
    
    /**
     * Returns the default value of this parameter.
     * 
     * @return  default value of this parameter.
     */
    @Override
    T
    getDefaultValue();
}
