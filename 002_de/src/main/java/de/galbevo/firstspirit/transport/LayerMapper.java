package de.galbevo.firstspirit.transport;

import de.galbevo.firstspirit.access.store.templatestore.Schema;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * Chooses a layer in the target project for the schema of the exported release.
 *
 */
public interface LayerMapper extends Serializable {

    /**
     * Sentinel returned instead of a real layer uid; it has the odd delimiters so it cannot clash
     * with an actual layer uid. Compare against this constant, not against any layer name.
     */
    public static final String CREATE_NEW_DEFAULT_LAYER = "-$-CREATE_NEW_DEFAULT_LAYER-$-";

    /**
     * Stateless mapper that asks for a new default layer for every schema, whatever the context
     * holds.
     */
    public static final LayerMapper CREATE_NEW_DEFAULT_LAYER_MAPPER = new LayerMapper() {
        private static final long serialVersionUID = 1L;

        @Override
        public String getLayer(final MappingContext mappingContext) {
            return CREATE_NEW_DEFAULT_LAYER;
        }
    };

    /**
     * During Import a LayerMapper will be asked
     * to provide a Layer for a given {@link MappingContext}.
     * The context will not modified
     * during an import session.
     *
     * @param mappingContext the context describing the layer to map
     * @return the uid of the layer in the target project
     */
    public String getLayer(MappingContext mappingContext);

    public interface MappingContext {

        /**
         * The name of the layer in the source project to map.
         *
         * @return the name of the source layer
         */
        public String getSourceLayer();

        /**
         * The schema to map
         *
         * @return the schema to map
         */
        public Schema getSchema();
    }

    /**
     * A Mapper that maps the uid of a schema to the uid of a layer.
     *
     */
    public static final class SchemaUidBasedLayerMapper implements LayerMapper {
        private static final long serialVersionUID = 1L;
        /**
         * Map from schema uid to layer uid, held by reference, so later changes to the caller's
         * map are seen here.
         */
        private final Map<String, String> _mapping;

        /**
         * Creates a Schema-UID based LayerMapper, which uses the given Map of SchemaUid -> LayerUID
         * to determine the target of a requested mapping.
         *
         * @param mapping Map of SchemaUid -> LayerUID to use
         * @return a SchemaUidBasedLayerMapper
         */
        public static SchemaUidBasedLayerMapper from(final Map<String, String> mapping) {
            return new SchemaUidBasedLayerMapper(mapping);
        }

        private SchemaUidBasedLayerMapper(final Map<String, String> mapping) {
            // A null map fails here at construction rather than on the first lookup.
            _mapping = Objects.requireNonNull(mapping);
        }

        @Override
        public String getLayer(final MappingContext mappingContext) {
            // Returns null when the schema uid has no entry; a map that permits null keys would
            // also be queried with a null uid.
            return _mapping.get(mappingContext.getSchema().getUid());
        }
    }

    /**
     * Maps by the source layer name instead of the schema uid, so all schemas from one source
     * layer land in the same target layer.
     */
    public static final class LayerNameBasedLayerMapper implements LayerMapper {
        private static final long serialVersionUID = 1L;
        private final Map<String, String> _mapping;

        /**
         * Creates a Layer-Name based LayerMapper, which uses the given Map of LayerName -> LayerUID
         * to determine the target of a requested mapping.
         *
         * @param mapping Map of LayerName -> LayerUID to use
         * @return a LayerNameBasedLayerMapper
         */
        public static LayerNameBasedLayerMapper from(final Map<String, String> mapping) {
            return new LayerNameBasedLayerMapper(mapping);
        }

        private LayerNameBasedLayerMapper(final Map<String, String> mapping) {
            _mapping = Objects.requireNonNull(mapping);
        }

        @Override
        public String getLayer(final MappingContext mappingContext) {
            // Returns null when the source layer name is not in the map.
            return _mapping.get(mappingContext.getSourceLayer());
        }
    }

}
