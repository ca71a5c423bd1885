/*
 * Copies the enabled state of every TsFeatures constant into a map keyed by constant name, and
 * applies such a map back onto the constants; marked as GWT-compatible.
 */
package de.galbevo.firstspirit.common;

import com.google.common.annotations.GwtCompatible;

import java.util.HashMap;
import java.util.Map;

@GwtCompatible
public class FeatureSwitchGwtSerializer
{
    public static Map<String, Boolean> serialize() {
        final TsFeatures[] featureArray = TsFeatures.values();
        final Map<String, Boolean> values = new HashMap<>( featureArray.length );

        for ( final TsFeatures feature : featureArray )
        {
            values.put( feature.name(), feature.isEnabled() );
        }

        return values;
    }

    public static void update( final Map<String, Boolean> values ) {
        // A null map leaves every feature unchanged.
        if ( values != null ) {
            for ( final TsFeatures feature : TsFeatures.values() ) {
                final Boolean value = values.get( feature.name() );
                // A feature missing from the map, or mapped to null, is reset rather than left as
                // it was; map keys that match no constant are ignored.
                if ( value != null ) {
                    feature.setEnabled( value );
                } else {
                    feature.reset();
                }
            }
        }
    }
}
