/*
 * Snapshot of one named JAAS configuration in serializable form: the constructor looks up the name
 * in a source Configuration and turns each login module entry into a nested holder keeping the
 * module name, the control flag as an int code and the options map. A holder rebuilds a standard
 * AppConfigurationEntry from those fields on request.
 */
package de.galbevo.firstspirit.server.authentication;

import java.io.Serializable;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

public class RemoteConfiguration implements Serializable {

    private final String _name;

    private final RemoteAppConfigurationEntry[] _entries;

    /**
     * Expects source to return a non-null array for name; entries are converted one by one in the
     * same order, so an empty array gives an empty snapshot.
     */
    public RemoteConfiguration(final Configuration source, final String name) {
        _name = name;
        final AppConfigurationEntry[] entries = source.getAppConfigurationEntry(name);
        _entries = new RemoteAppConfigurationEntry[entries.length];
        for (int i = 0; i < _entries.length; i++) {
            _entries[i] = new RemoteAppConfigurationEntry(entries[i]);
        }
    }

    public Configuration getConfiguration() {
        return new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(final String name) {
                return new AppConfigurationEntry[0];
            }

            @Override
            public void refresh() {
            }
        };
    }

    private static class RemoteAppConfigurationEntry implements Serializable {

        /**
         * Codes private to this holder and unlike ModuleInfoImpl's numbering: REQUIRED is 1 here
         * but 2 there.
         */
        private static final int REQUIRED = 1;

        private static final int REQUISITE = 2;

        private static final int SUFFICIENT = 3;

        private static final int OPTIONAL = 4;

        private final String _name;

        private final int _flag;

        /**
         * Held by reference; serializing the holder succeeds only if the option values are
         * serializable.
         */
        private final Map<String, ?> _options;

        public RemoteAppConfigurationEntry(final AppConfigurationEntry entry) {
            this(entry.getLoginModuleName(), entry.getControlFlag(), entry.getOptions());
        }

        public RemoteAppConfigurationEntry(final String name, final AppConfigurationEntry.LoginModuleControlFlag flag,
                                           final Map<String, ?> options) {
            _name = name;
            _flag = toInt(flag);
            _options = options;
        }

        /**
         * Identity comparison with the four JAAS flags, so SUFFICIENT becomes 3; any other flag,
         * null included, throws.
         */
        private int toInt(final AppConfigurationEntry.LoginModuleControlFlag flag) {
            if (flag == AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL) {
                return RemoteAppConfigurationEntry.OPTIONAL;
            } else if (flag == AppConfigurationEntry.LoginModuleControlFlag.REQUIRED) {
                return RemoteAppConfigurationEntry.REQUIRED;
            } else if (flag == AppConfigurationEntry.LoginModuleControlFlag.REQUISITE) {
                return RemoteAppConfigurationEntry.REQUISITE;
            } else if (flag == AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT) {
                return RemoteAppConfigurationEntry.SUFFICIENT;
            } else {
                throw new IllegalArgumentException("unknown control-flag: " + flag);
            }
        }

        /**
         * Inverse of toInt, used when rebuilding an entry; a code outside 1 to 4 raises
         * IllegalStateException.
         */
        private AppConfigurationEntry.LoginModuleControlFlag getFlag() {
            switch (_flag) {
                case REQUIRED:
                    return AppConfigurationEntry.LoginModuleControlFlag.REQUIRED;
                case REQUISITE:
                    return AppConfigurationEntry.LoginModuleControlFlag.REQUISITE;
                case SUFFICIENT:
                    return AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT;
                case OPTIONAL:
                    return AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL;
            }
            throw new IllegalStateException("unknown control-flag: " + _flag);
        }

        /**
         * Creates a new AppConfigurationEntry on each call from the stored name, the decoded flag
         * and the stored options.
         */
        public AppConfigurationEntry getConfigurationEntry() {
            return new AppConfigurationEntry(_name, getFlag(), _options);
        }
    }

}
