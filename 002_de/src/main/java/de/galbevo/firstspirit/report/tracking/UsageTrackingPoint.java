/*
 * Defines the fixed list of usage events that TrackingUtil reports. Each constant pairs a UUID
 * with a human-readable label, and the UsageTrackingPoint overloads in TrackingUtil read both
 * through getUuid and getLabel: the UUID becomes the hit's identifier, and the label becomes its
 * action and label text. The UUID literals are parsed when the enum class initialises, so one
 * malformed literal breaks loading of every constant, not a single tracking call. The nested
 * Payload interface and its pluggability enum keep a separate set of fixed key strings.
 */
package de.galbevo.firstspirit.report.tracking;

import java.util.UUID;

public enum UsageTrackingPoint {

    /**
     * Each literal goes through UUID.fromString during enum initialisation. An invalid string
     * throws IllegalArgumentException at that point, and the first access to any constant then
     * fails with an ExceptionInInitializerError.
     */
    MODULE_INSTALLED(UUID.fromString("a437904b-9bf2-4ebf-8e7f-e0df023745a6"), "Module installed"),
    MODULE_UPDATED(UUID.fromString("c2b5d649-a1de-4c4e-9a00-c6b532e21947"), "Module updated"),
    MODULE_UNINSTALLED(UUID.fromString("6747a732-15ba-4ebe-85c8-fcf9d57ceeef"), "Module uninstalled"),
    PROJECTAPP_INSTALLED(UUID.fromString("9e9cf1c7-bd6f-42d1-aae3-34acaa60821a"), "ProjectApp installed"),
    PROJECTAPP_UPDATED(UUID.fromString("2848deb0-4f76-4af4-be11-b1091e738b0a"), "ProjectApp updated"),
    PROJECTAPP_UNINSTALLED(UUID.fromString("b8434309-053d-4b8d-9420-8044552e5d91"), "ProjectApp uninstalled"),

    /**
     * The label is copied unchanged into both the action and the label of the hit, so bracketed
     * prefixes like this one become part of the tracked text.
     */
    CS_ENTITY_DELETE_RELEASE_VERSION_TOO(UUID.fromString("ee981621-a441-4660-ba0d-49a09f5b53c3"), "[TS#138212] Entity delete release version"),

    API_ACCESS_UTIL_DELETE(UUID.fromString("e186ad42-480f-4f3f-9272-b4be9e209aab"),"AccessUtil#delete called"),
    API_DELETE_OPERATION(UUID.fromString("bc8f8f0b-ab18-4368-8e96-1e9f5739739d"),"DeleteOperation#perform called"),
    /**
     * UUID.fromString accepts upper-case hex digits, so this literal parses to the same value as
     * its lower-case spelling. toString on the result prints lower case, so any text form of it
     * differs from the literal as written here.
     */
    API_ACCESS_UTIL_RELEASE(UUID.fromString("907290C5-D23A-4565-B673-F14075DF2EF3"),"AccessUtil#release called"),
    API_RELEASE_OPERATION(UUID.fromString("996DF879-B402-4E24-B007-EA7F93B141F8"),"ReleaseOperation#perform called"),
    DISPLAY_LOG_WINDOW(UUID.fromString("e8d400c7-3237-47d1-8d80-5475edd6110e"),"Log window displayed"),
    API_SAVE_OPERATION(UUID.fromString("00e7baad-f685-4ec7-944e-0d3c8ed1e4ae"),"SaveOperation requested"),
    OPEN_LOG_IN_FILE_MANAGER(UUID.fromString("a3d4937f-1b28-4e48-80fc-f6fcd12d8861"),"Current log file opened in file manager"),
    MIME_TYPE_AGENT_CUSTOM_MIME_TYPE_ADDED(UUID.fromString("48C97E01-9A49-42CF-BD2D-37E1ADAF40E8"),"Custom mime-type added."),
    /**
     * A label may simply repeat the constant name. Only the UUID and the label text reach the hit;
     * the constant name itself is never sent.
     */
    MEDIA_FOLDER_VIEW_TYPE(UUID.fromString("5540D5B7-083E-4947-8A15-4A82FDF3A820"),"MEDIA_FOLDER_VIEW_TYPE"),
    REMOTE_PROJECT_URL_CREATOR_SELECTED(UUID.fromString("032f11a5-c616-48fb-92c5-1b0c46d5e854"),"UrlCreator selected for remote project"),
	
    SA_CS_FILTER_NOT_RELEASED_OR_DELETED(UUID.fromString("a2f592df-917b-4eba-8058-0b7160adce58"),"[TS#138212] CS Temporary filter (deleted or not released)"),
    SA_CS_SORTING_CRITERION_CHANGED_ITEM(UUID.fromString("30b36da5-3bd8-4715-af74-64264efb4687"),"[TS#138212] CS Temporary sorting criterion (change date or release date)"),
    SA_CS_DELETE_IN_RELEASE(UUID.fromString("6afe2bec-fbbe-4e73-8589-50d84f0e5084"),"[TS#138212] CS View Release Tab - Delete button"),

    WEBAPP_USE_INTERNAL_URL(UUID.fromString("136720f5-b797-408c-a851-b0ebf1e5819c"), "Internal URL for webapp evaluated"),

    /**
     * These constants are grouped only by their label prefix. The enum carries no category:
     * callers pass a HitCategory separately with every track call.
     */
    MODULE_PERFMON_IS_USABLE(UUID.fromString("7e0691b2-d0ee-4a28-b1e4-48c256b361a6"), "[PerfMon] Installed and usable"),
    MODULE_PERFMON_APP_OPENED(UUID.fromString("10e99d2d-37b2-4190-90b9-a420ac70d59f"), "[PerfMon] Opened application"),
    MODULE_PERFMON_RECORD_STARTED(UUID.fromString("b9eb7773-e9b5-4933-be6c-4bf4a68e02b8"), "[PerfMon] New record started"),
    MODULE_PERFMON_AUTOSTARTED(UUID.fromString("c864ceb9-8789-4c89-8bc2-729ddc23511c"), "[PerfMon] Record started by 'autostart'"),
    MODULE_PERFMON_AUTOSTART_ACTIVATED(UUID.fromString("0d6fd867-3176-49a0-9305-ae640c501a33"), "[PerfMon] Autostart option activated"),
    MODULE_PERFMON_RECORD_STACKTRACES_ACTIVATED(UUID.fromString("610f1204-916b-48df-ac27-603faf7e25eb"), "[PerfMon] Record stacktraces activated"),
    MODULE_PERFMON_UI_SAVE_DATA(UUID.fromString("496489f2-cf81-4498-a1e6-0fc998950872"), "[PerfMon] UI: Save data manually"),
    MODULE_PERFMON_UI_OPEN_PERSISTENCE_FILE(UUID.fromString("3e96e130-6682-4c64-b692-31aac59ed9c2"), "[PerfMon] UI: Open persistence file"),
    MODULE_PERFMON_UI_STOP_RECORDING(UUID.fromString("aab74f36-a487-43d7-92a3-2af79e7093a0"), "[PerfMon] UI: Stop recording button used"),
    MODULE_PERFMON_UI_DELETE_RECORD(UUID.fromString("a501d3d9-abbf-4c08-b644-064b280c2764"), "[PerfMon] UI: Delete record button used"),
    MODULE_PERFMON_UI_RESET_CALLED(UUID.fromString("fd8728ed-b0de-4f85-bdad-14cac8d170f3"), "[PerfMon] UI: Reset button used"),
    MODULE_PERFMON_UI_STACKTRACES_SHOWN(UUID.fromString("a578f0ea-e105-4043-9d1c-6add1cbbca34"), "[PerfMon] UI: Stacktrace window opened"),
    MODULE_PERFMON_UI_CHART_OVERLAY_OPENED(UUID.fromString("5b34f992-ebb4-49dc-a6b5-dd5aed7e6afa"), "[PerfMon] UI: Chart overlay opened"),
    MODULE_PERFMON_UI_CONNECTION_SETTINGS_CHANGED(UUID.fromString("9fc054d0-4a19-42c5-9111-3e9f83c4e93e"), "[PerfMon] UI: Connection settings changed"),
    
    TRACK_FORBID_POLYGLOT_DATA_HIERARCHY(UUID.fromString("b5712c62-398a-41dd-85f5-c7d844be9b68"),"'forbid polyglot data hierarchy' flag changed"),
    PLUGGABILITY_FEATURES_CONFIG_CHANGED(UUID.fromString("09f81061-34a2-424f-b5b0-181336a48eca"),"Pluggability features configuration modified"),
    PLUGGABILITY_FEATURES_SETTING_USED(UUID.fromString("fc856ab3-5c25-4c0f-8f6e-aee900bc9047"),"Pluggability features configuration evaluated"),
    
    USER_STATISTICS_LAST_LOGIN_AS_DATE(UUID.fromString("75b09b0a-e960-4613-af67-03aff067a1a2"), "Last login date of a user requested"),
    USER_STATISTICS_LAST_LOGIN(UUID.fromString("c3228cb3-468c-48b6-94ec-0d4b18c046a5"), "Last login date of a user requested (LocalDate)"),
    
    CONTENT_CREATOR_UI_CONFIGURE_FAVORITE_ACTIONS(UUID.fromString("4c75c489-700d-4adc-85a8-c29117b6e013"), "Favorite actions configured"),
    CONTENT_CREATOR_API_CROP_DIALOG_OPERATION(UUID.fromString("61a8dda1-35df-4663-aec7-2f8375312e1d"), "'CropDialogOperation' executed"),
    CONTENT_CREATOR_API_SELECT_OPTION_OPERATION(UUID.fromString("231287fa-9d62-4afd-ba48-7d70bbce46a4"), "'SelectOptionOperation' executed"),
    
    CONTENT_TRANSPORT_DELETE_FEATURE(UUID.fromString("b9da5b79-0b4f-46e7-abef-b124a717a9fa"), "[TS#120150] Delete feature(s)"),
    INTERNAL_FILES_ARCHIVING(UUID.fromString("bf1514d1-7723-45b4-896e-29e592d2280d"),"[TS#196245] Archiving of internal files"),
            
    MPP_VIEWPORT_AGENT_REQUESTED(UUID.fromString("f0dff02b-f8f6-4f1d-8af9-f2583b5a1b10"),"MPPViewportAgent requested"),
    MPP_VIEWPORT_AGENT_GET(UUID.fromString("24a7eb91-3855-410b-9228-3728d793373e"),"MPPViewportAgent.get()"),
    MPP_VIEWPORT_AGENT_SET(UUID.fromString("742eca1c-f64a-4050-b4e2-c587d12627c4"),"MPPViewportAgent.set()"),

    SEARCH_INDEX_AGENT_REQUESTED(UUID.fromString("7c0863b0-73b6-4adb-91a5-7500fcfe7e20"),"SearchIndexAgent requested"),
    SEARCH_INDEX_AGENT_GET_PATH_LENGTH(UUID.fromString("673065e5-6e4f-4c52-b448-01297acd9d09"),"SearchIndexAgent.getPathLengthToFollow()"),
    SEARCH_INDEX_AGENT_SET_PATH_LENGTH(UUID.fromString("786691e9-cb28-4fb8-a10f-0508ba2b1dbf"),"SearchIndexAgent.setPathLengthToFollow()"),
    SEARCH_INDEX_AGENT_RESET_PATH_LENGTH(UUID.fromString("8afc32af-23b1-4709-8b80-1c01e9531360"),"SearchIndexAgent.resetPathLengthToFollow()"),

    SERVER_PROPERTY_READ(UUID.fromString("a8858e32-8edf-4158-8100-e86783f6a6f8"),"ServerConfigurationAgent#getServerProperty"),
    SERVER_PROPERTY_CHANGED(UUID.fromString("6c6912d7-54ff-4748-9a1e-99fde9449eb0"),"ServerConfigurationAgent#setServerProperty"),

    MAINTENANCE_MODE_TASK_STARTED(UUID.fromString("8b6649f8-8b20-49c3-bb3a-8cd913d16918"),"'MaintenanceMode-Task' executed"),
    MAINTENANCE_MODE_AGENT_REQUESTED(UUID.fromString("6c5cd1d3-577a-4d5f-a0a1-f51e2212cbf1"),"'MaintenanceModeAgent' requested"),
    MAINTENANCE_MODE_ACTIVE_INFO_REQUESTED_API(UUID.fromString("a961e5b5-955b-4297-aff1-481b04f3ae95"),"maintenance mode active infos requested via api"),
    MAINTENANCE_MODE_STOPPED_API(UUID.fromString("4ea54307-6d12-4e41-8d40-8870755665e3"),"maintenance mode stopped via api"),
    SCHEDULE_TASK_CREATED(UUID.fromString("ebb6b2ca-f222-4cba-b243-ddc4b5067b6d"), "ScheduleTask created"),
    PREVIEW_OPERATION_REQUESTED(UUID.fromString("77ec9926-6a97-4db0-a677-bec3965d4bfc"), "'PreviewOperation' requested"),
    PASSWORD_AGENT_USAGE(UUID.fromString("e1ff7d61-1a21-4515-b4ef-445e7fb2c99e"), "PasswordAgent usage"),
    API_MANAGER_ACCESS(UUID.fromString("c66fea78-47ee-4df7-a1e9-2c68b0266a9e"), "Api manager access"),
    /**
     * The UUIDs below are derived from the constant names (as by UUID.nameUUIDFromBytes).
     */
    CONTENT_CREATOR_USE_CXT_CONFIG_CHANGED(UUID.fromString("815e6ba3-5e5e-379f-8135-14e4054ab292"), "ContentCreator CXT configuration changed"),
    /**
     * The literals in this block are stored, not computed. Renaming one of these constants
     * therefore leaves its UUID unchanged, even though the value was once derived from the name.
     */
    EVENT_BUS_AGENT(UUID.fromString("5628a9d1-f400-3dff-8377-2e728565323e"), "'EventBusAgent' listener registered"),
    GENERATION_AGENT_OUTPUT_REQUESTED(UUID.fromString("12f2d854-96d1-34d7-9243-1c7c82286005"), "'GenerationAgent' output requested"),
    ID_PROVIDER_EVENT_AGENT(UUID.fromString("c885a158-7b0d-380c-a3a6-f9e3b6f3a7df"), "'IDProviderEventAgent' listener registered"),
    LEGACY_ACCESS_CONTROL_DB_REQUESTED(UUID.fromString("55da2692-40ef-3199-8068-d84d7f6df8aa"), "Legacy access control database requested"),
    SA_COMPARISON_VIEW(UUID.fromString("b3a73a9c-9614-302c-b5b4-af24020f649e"), "Comparison view opened"),
    SA_TS_SORT_WORKFLOW_TRANSITIONS(UUID.fromString("29ea90bf-e69b-3ed1-9f3c-48924b6fd12a"), "Workflow transitions sorted"),
    SCRIPT_ENGINE_CREATED(UUID.fromString("9a81aa45-ba6a-3317-9c72-f64c6eff0d03"), "Script engine created"),
    SCRIPT_ENGINE_REGISTERED(UUID.fromString("362e03b1-5bdc-3eb0-8e57-b22df8ba6b0c"), "Script engine registered"),
    /**
     * The semicolon ends the constant list; fields, accessors and nested types follow.
     */
    SM_DELETE_TEMPLATE_SET(UUID.fromString("2560c159-766f-3ec0-9583-7e3fe04ae7c6"), "Template set deleted");
    
    /**
     * Passed to setUUID for every hit built from this constant. Neither this enum nor TrackingUtil
     * rejects duplicates, so two constants sharing a UUID would produce hits with the same
     * identifier.
     */
    private final UUID _uuid;
    /**
     * TrackingUtil runs this through String.valueOf and sets it as both the action and the label,
     * so a null label would be sent as the text "null". Every constant here supplies a non-null
     * value.
     */
    private final String _label;

    /**
     * Stores both values as given, with no checks; the constants above are the only callers.
     */
    UsageTrackingPoint(final UUID uuid, final String label) {
        _uuid = uuid;
        _label = label;
    }

    /**
     * Returns the stored UUID object. TrackingUtil's UsageTrackingPoint overloads hand it to their
     * UUID-typed variants, which pass it directly to the hit builder without converting it to a
     * String.
     */
    public UUID getUuid() {
        return _uuid;
    }
    
    /**
     * Read alongside getUuid by each UsageTrackingPoint overload in TrackingUtil. The same text
     * fills both the action and the label fields of the resulting hit.
     */
    public String getLabel() {
        return _label;
    }

    /**
     * Common contract for enums that name a payload entry. The interface is package-private, while
     * the enum implementing it below is public.
     */
    interface Payload {
        String key();
    }

    /**
     * Each constant holds a fixed, distinct key string. TrackingUtil's single-String payload
     * overloads store their value under "_value", and none of these keys equals that, so entries
     * keyed this way in the same map would not overwrite it.
     */
    public enum PluggabilitySettingPayload implements Payload {
        SETTING("pf_setting"),
        SCOPE("pf_scope"),
        WEB_APP("pf_web_app_name");
        
        /**
         * Set once per constant and never changed afterwards.
         */
        private final String _payloadKey;

        PluggabilitySettingPayload(final String payloadKey) {
            _payloadKey = payloadKey;
        }

        /**
         * Returns the key given at construction; for example, SCOPE.key() yields "pf_scope" and
         * WEB_APP.key() yields "pf_web_app_name".
         */
        @Override
        public String key() {
            return _payloadKey;
        }
    }
}
