/*
 * Adds form data access to Dataset objects. getFormData with no arguments and the formData
 * attribute return the same value, and every other name yields Enhancer.NO_SUCH_METHOD. The
 * instance is cast to DataProvider, and its form data is returned either as is or wrapped,
 * depending on a feature switch.
 */
package de.galbevo.firstspirit.parser.eval;

import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.generate.Identifiable;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class DatasetEnhancer implements Enhancer {
    public Class getEnhancedClass() {
        return Dataset.class;
    }

    @Override
    public Object invokeMethod(final String name, final Class clazz, final Object instance, final List argList, final Evaluator evaluator) throws Exception {
        if ("getFormData".equals(name) && argList.isEmpty()) {
            return getFormData((DataProvider) instance);
        }
        return Enhancer.NO_SUCH_METHOD;
    }

    @Override
    public Object resolveAttribute(final String name, final Class clazz, final Object instance, final Evaluator evaluator) throws Exception {
        if ("formData".equals(name)) {
            return getFormData((DataProvider) instance);
        }
        return Enhancer.NO_SUCH_METHOD;
    }

    /**
     * When TS_206634 is disabled, the raw form data is returned; otherwise it is wrapped by
     * Identifiable.Wrap.using with an empty identifier list.
     */
    private static Object getFormData(final DataProvider instance) {
        final FormData formData = instance.getFormData();
        if (TsFeatures.TS_206634.isDisabled()) {
            return formData;
        } else {
            final List<Serializable> identifiers = Collections.emptyList();
            return Identifiable.Wrap.using(identifiers, formData, false);
        }
    }
}
