package de.galbevo.firstspirit.server.module.security;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads a passed policy-string and returns a custom parsed code source policy.
 */
public class PolicyParser {
    /**
     * The text that parsePolicy() splits; it may be replaced through setPolicyString before each
     * parse.
     */
    private String _policyString;
    /**
     * Maps each codesource name to its permission list; a later entry with the same name replaces
     * the earlier one.
     */
    private Map<String, List<PermissionEntry>> _codesourceEntries;


    /**
     * One codesource with its permissions; the parser builds these but only stores their lists in
     * the map.
     */
    public static class CodesourceEntry {
        /**
         * Holds the corresponding codesource name
         */
        private String _codesourceName;

        /**
         * Holds all expected entries/permission config
         */
        private List<PermissionEntry> _permissions;

        public CodesourceEntry(final String codesourceName) {
            this(codesourceName, new LinkedList<PermissionEntry>());
        }

        /**
         * @param permissions List of {@link PermissionEntry} elements
         * @throws IllegalArgumentException Thrown if one of the required argument is <code>null</code>
         */
        public CodesourceEntry(final String codesourceName, final List<PermissionEntry> permissions) {
            if (codesourceName == null) throw new IllegalArgumentException("codesourceName string required");
            if (permissions == null) throw new IllegalArgumentException("permissions list required");

            // The passed list is wrapped, not copied, so changes through the caller's reference
            // bypass the lock.
            _codesourceName = codesourceName;
            // just make it synchronized & threadsafe by default
            _permissions = Collections.synchronizedList(permissions);
        }

        public void addPermissionEntry(final PermissionEntry permissionEntry) {
            _permissions.add(permissionEntry);
        }

        public void addAllPermissionEntries(final List<PermissionEntry> permissionEntries) {
            _permissions.addAll(permissionEntries);
        }

        public void removePermissionEntry(final PermissionEntry permissionEntry) {
            _permissions.remove(permissionEntry);
        }

        public void removeAllPermissionEntries(final List<PermissionEntry> permissionEntries) {
            _permissions.removeAll(permissionEntries);
        }

        public boolean containsPermissionEntry(final PermissionEntry permissionEntry) {
            return _permissions.contains(permissionEntry);
        }

        public List<PermissionEntry> getPermissionEntries() {
            return _permissions;
        }

        public String getCodesourceName() {
            return _codesourceName;
        }

        public void write(PrintWriter printwriter) {
        }
    }


    /**
     * One permission class with a single target; an empty target string stands for no target.
     */
    public static class PermissionEntry {
        private String _permissionClassname;
        private TargetEntry _target;

        public PermissionEntry(final String permissionClassname) {
            // Maybe pass "All" TargetEntry with ""
            this(permissionClassname, new TargetEntry(""));
        }

        public PermissionEntry(final String permissionClassname, final TargetEntry target) {
            if (permissionClassname == null) throw new IllegalArgumentException("permissionClassname string required");
            if (target == null) throw new IllegalArgumentException("target entry required");

            _permissionClassname = permissionClassname;
            _target = target;
        }

        public void addTargetEntry(final TargetEntry targetEntry) {
            _target = targetEntry;
        }

        /**
         * Resets to an empty target rather than null, so getTarget() never returns null.
         */
        public void removeTargetEntry() {
            _target = new TargetEntry("");
        }

        public String getPermissionClassname() {
            return _permissionClassname;
        }

        public TargetEntry getTarget() {
            return _target;
        }

        public void write(PrintWriter printwriter) {
        }

        @Override
        public String toString() {
            return _permissionClassname;
        }
    }


    /**
     * A target string with its ordered, duplicate-free set of actions.
     */
    public static class TargetEntry {
        private String _targetString;
        private Set<ActionEntry> _actionEntries;

        public TargetEntry(final String targetString) {
            this(targetString, null);
        }

        public TargetEntry(final String targetString, final ActionEntry actionEntry) {
            if (targetString == null) throw new IllegalArgumentException("targetString string required");

            _targetString = targetString;

            // just make it synchronized & threadsafe by default
            _actionEntries = Collections.synchronizedSet(new LinkedHashSet<>());

            if (actionEntry != null) {
                addActionEntry(actionEntry);
            }
        }

        public void addActionEntry(final ActionEntry actionEntry) {
            _actionEntries.add(actionEntry);
        }

        public void addAllActionEntries(final Set<ActionEntry> actionEntries) {
            _actionEntries.addAll(actionEntries);
        }

        public void removeActionEntry(final ActionEntry actionEntry) {
            _actionEntries.remove(actionEntry);
        }

        public void removeAllActionEntries(final Set<ActionEntry> actionEntries) {
            _actionEntries.removeAll(actionEntries);
        }

        public Set<ActionEntry> getActionEntries() {
            return _actionEntries;
        }

        public String getTargetString() {
            return _targetString;
        }

        public void write(PrintWriter printwriter) {
        }

        /**
         * Create new array(not synchronized) so the given set wont change outside
         */
        public String[] actionsToArray() {
            // Every element, the last one too, gets a trailing comma once there are two or more
            // actions; for {a,b} this gives ["a,", "b,"].
            final int size = _actionEntries.size();
            String[] args = new String[size]; // just a note: initialized with null values

            int index = 0;
            for (ActionEntry action : _actionEntries) {
                // Append a comma to every value when there is more than one
                args[index++] = action.getActionString() + (size > 1 ? "," : "");
            }

            return args;
        }


        /**
         * Connect all actions with a comma
         *
         * @return comma separated String "a,b,c,d,e..."
         */
        public String actionsToString() {
            final int size = _actionEntries.size();
            // reserve room for about 16 characters per action
            final StringBuilder actions = new StringBuilder(size * 16);
            int index = 0;
            for (ActionEntry action : _actionEntries) {
                actions.append(action.getActionString());
                index++;
                // Adds the comma only between actions; {a,b,c} gives "a,b,c" and a single action
                // gives no comma.
                if (size > 1 && index < size)
                    actions.append(",");
            }

            return actions.toString();
        }

        @Override
        public String toString() {
            return _targetString;
        }
    }


    /**
     * ActionEntry has no equals or hashCode, so two entries with the same text both stay in a set.
     */
    public static class ActionEntry {
        private String _actionString;

        public ActionEntry(final String actionString) {
            if (actionString == null) throw new IllegalArgumentException("actionString string required");

            _actionString = actionString;
        }

        public String getActionString() {
            return _actionString;
        }
    }

    public PolicyParser() {
        // Starts with an empty string, so parsePolicy() on a new instance returns an empty map.
        this("");
    }


    public PolicyParser(final String policyString) {
        _policyString = policyString;
        // The returned map is this live synchronized map, and it builds up over successive parses.
        _codesourceEntries = Collections.synchronizedMap(new HashMap<>());
    }


    /**
     * Parse a policy String and create the corresponding {@code permissions} entries per codesource.
     *
     * @return Map of codesource names to their parsed {@link PermissionEntry} lists
     */
    public Map<String, List<PermissionEntry>> parsePolicy(final String policyString) {
        setPolicyString(policyString);
        return parsePolicy();
    }

    /**
     * Parse the current policy String and create the corresponding {@code permissions} entries per codesource.
     *
     * @return Map of codesource names to their parsed {@link PermissionEntry} lists
     */
    public Map<String, List<PermissionEntry>> parsePolicy() {
        // The returned last entry is discarded; the results are read from the map.
        parseCodesourceEntry();

        return _codesourceEntries;
    }

    /**
     * Parses the entries of every codeSource string contained in the policy string.
     *
     * @return the last parsed CodesourceEntry, or {@code null} if there was none
     */
    private CodesourceEntry parseCodesourceEntry() {
        CodesourceEntry codesourceEntry = null;

        // Entries are separated by ';'; an empty piece, such as the one after a trailing ';', is
        // skipped below.
        final String[] entries = _policyString.split(";");

        for (String perms : entries) {
            // Only fully empty pieces are skipped; a piece holding just whitespace has no '(' and
            // throws.
            if (perms.isEmpty()) {
                continue;
            }

            // Anything after a second '(' is dropped, because only result[1] is parsed.
            final String[] result = perms.trim().split("\\(");
            if (result.length < 2) {
                throw new IllegalArgumentException("Permissions entry string has an invalid syntax.");
            }

            // Trimmed " __system__ "
            final String moduleName = result[0].trim();
            codesourceEntry = new CodesourceEntry(moduleName);
            // The CodesourceEntry only supplies the name here; its own permission list stays
            // empty.
            _codesourceEntries.put(codesourceEntry.getCodesourceName(), parsePermissionEntries(result[1]));
        }

        return codesourceEntry;
    }

    /**
     * Method to parse single permission entries of a codesource object.
     *
     * @return List containing all parsed permission entries.
     */
    private static List<PermissionEntry> parsePermissionEntries(final String permissionsEntryString) {
        List<PermissionEntry> permissionEntries = Collections.synchronizedList(new LinkedList<>());

        // Expects the text to end with ')'; with an empty string substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        final String[] permissions = permissionsEntryString.substring(0, permissionsEntryString.length() - 1) // removes the last {)}
                .split("]"); // each permission entry is separated by {]}

        for (String perm : permissions) {
            // The class name is the text before '[', with commas removed, such as the comma that
            // separates it from the previous entry.
            final String permvalue = perm.split("\\[")[0].replace(",", "");
            // If there is no '[', indexOf gives -1, so the whole piece becomes the target text.
            String sub = perm.substring(perm.indexOf('[') + 1, perm.length());

            PermissionEntry permissionEntry = new PermissionEntry(permvalue);
            permissionEntry.addTargetEntry(parsePermissionTarget(sub));
            permissionEntries.add(permissionEntry);
        }

        return permissionEntries;
    }

    /**
     * Method to parse the string part of a single permission entry depicting the target.
     *
     * @param permissionArgs The target information String
     * @return Object of type TargetEntry containing all parsed information.
     */
    private static TargetEntry parsePermissionTarget(final String permissionArgs) {
        // Target and actions are separated by exactly ", "; anything after a second ", " is
        // ignored.
        final String[] parts = permissionArgs.split(", ");

        // exists always! Will be maybe replaced by a new TargetEntry Object added later
        final TargetEntry arg = new TargetEntry(parts[0]);

        if (parts.length > 1)
            arg.addAllActionEntries(parseTargetActions(parts[1]));

        return arg;
    }

    /**
     * Helper method to parse all actions attached to a single permission target entry.
     *
     * @param actionsString The action String.
     * @return Set<ActionEntry> A set collection containing all actions connected to a permission target.
     */
    private static Set<ActionEntry> parseTargetActions(final String actionsString) {
        ActionEntry action;

        // keeps the actions in the same order as in the string
        final Set<ActionEntry> actions = Collections.synchronizedSet(new LinkedHashSet<>());

        // cache number of actions
        final int actionsLength = actionsString.split(",").length;

        for (int i = 0; i < actionsLength; i++) {
            // An empty action string is kept as an ActionEntry with "" rather than skipped.
            if ("".equals(actionsString.split(",")[i])) {
                action = new ActionEntry("");
            } else {
                action = new ActionEntry(actionsString.split(",")[i]);
            }

            actions.add(action);
        }

        return actions;
    }

    public String getPolicyString() {
        return _policyString;
    }

    public void setPolicyString(final String policyString) {
        this._policyString = policyString;
    }

    public Map<String, List<PermissionEntry>> getCodesourceEntries() {
        return _codesourceEntries;
    }
}
