/*
 * Keeps a JAAS login configuration in memory as a map from configuration name to its list of login
 * module entries, loaded from a file handle and written back to it. The nested reader tokenizes
 * the file text and parses it with one-token lookahead into that map, and the nested writer turns
 * the map back into the same text format. Each change through the package-private methods first
 * validates the request, then updates the map and saves, and a successful save re-reads the file.
 * All public and package methods synchronize on the instance, so no caller sees a map being
 * replaced.
 */
package de.galbevo.firstspirit.server.authentication;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.manager.AuthenticationManager;

import java.io.IOError;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * internal
 */
class FSConfigFile extends Configuration {

	private static final char QUOTE = '"';

	private final FileHandle _jaasConfPath;

	private final ConfigurationReader _configurationReader;

	/**
	 * Replaced whole on each read and changed in place by add, set and remove; it comes from the
	 * reader as a HashMap, so file order is not kept.
	 */
	private Map<String, List<AppConfigurationEntry>> _configurations;

	/**
	 * Reads the file once here; any IOException, including a syntax error, is rethrown as an
	 * IOError, so construction fails with an Error rather than a checked exception.
	 */
	FSConfigFile(final FileHandle jaasConfPath) {
		_jaasConfPath = jaasConfPath;
		_configurationReader = new ConfigurationReader(_jaasConfPath);
		try {
			_configurations = _configurationReader.read();  // init configuration
		} catch (IOException e) {
			throw new IOError(e);
		}
	}

	/**
	 * On failure the error is only logged and the previously loaded map stays in use.
	 */
	public synchronized void refresh() {
		try {
			_configurations = _configurationReader.read();
		} catch (IOException e) {
			Logging.logError(e.getMessage(), e, FSConfigFile.class);
		}
	}

	/**
	 * Builds a fresh array on each call, so callers cannot alter the stored list through it; an
	 * unknown name yields null.
	 */
	public synchronized AppConfigurationEntry[] getAppConfigurationEntry(final String name) {
		final List<AppConfigurationEntry> entries = _configurations.get(name);
		if (entries == null) {
			return null;
		}

		return entries.toArray(new AppConfigurationEntry[entries.size()]);
	}

	/**
	 * Replaces the module list of an existing name; both checks run before anything changes, so a
	 * rejected call leaves the map and the file untouched. Modules keep the order given.
	 */
	synchronized void setAppConfigurationEntry(final String configName, final AuthenticationManager.ModuleInfo[] moduleInfo)
			throws IllegalArgumentException {
		if (!_configurations.containsKey(configName)) {
			throw new IllegalArgumentException("configuration error: cannot modify the non existant configuration called '" + configName + '\'');
		}

		if (moduleInfo.length == 0) {
			throw new IllegalArgumentException("configuration error: cannot add a configuration with no login modules defined");
		}

		final ArrayList<AppConfigurationEntry> entries = new ArrayList<>(moduleInfo.length);
		for (AuthenticationManager.ModuleInfo module : moduleInfo) {
			entries.add(new AppConfigurationEntry(module.getName(), module.getFlag(), module.getOptions()));
		}

		_configurations.put(configName, entries);
		save();
	}

	/**
	 * Same as setAppConfigurationEntry but for a new name, rejecting names already present just as
	 * the reader rejects duplicates in the file.
	 */
	synchronized void addAppConfigurationEntry(final String configName, final AuthenticationManager.ModuleInfo[] moduleInfo)
			throws IllegalArgumentException {
		if (_configurations.containsKey(configName)) {
			throw new IllegalArgumentException("configuration error: cannot specify multiple configuration entries with name '" + configName + '\'');
		}

		if (moduleInfo.length == 0) {
			throw new IllegalArgumentException("configuration error: cannot add a configuration with no login modules defined");
		}

		final ArrayList<AppConfigurationEntry> entries = new ArrayList<>(moduleInfo.length);
		for (AuthenticationManager.ModuleInfo module : moduleInfo) {
			entries.add(new AppConfigurationEntry(module.getName(), module.getFlag(), module.getOptions()));
		}

		_configurations.put(configName, entries);
		save();
	}

	synchronized void removeAppConfigurationEntry(final String configName) throws IllegalArgumentException  {
		if(_configurations.containsKey(configName)) {
			_configurations.remove(configName);
			save();
		} else {
			throw new IllegalArgumentException("JAAS file doesn't contain a configuration called '" + configName + '\'');
		}
	}

	/**
	 * Overwrites the file with the whole map, then refresh parses it again. If writing fails, the
	 * error is only logged and the in-memory change stays although the file may not hold it.
	 */
	private synchronized void save() {
		final ConfigurationWriter configurationWriter = new ConfigurationWriter(_jaasConfPath);
		try {
			configurationWriter.write(_configurations);
			refresh();
		} catch (IOException e) {
			Logging.logError(e.getMessage(), e, FSConfigFile.class);
		}
	}

	/**
	 * Returns a new list, so callers may change it or iterate it while the map changes.
	 */
	synchronized List<String> getConfigurationNames() {
		return new ArrayList<>(_configurations.keySet());
	}

	/**
	 * Kinds of token the parser expects next; read and match compare the current lookahead token
	 * against one of these.
	 */
	public enum TokenType {
		MODULE_CLASS_NAME,
		CONTROL_FLAG,
		OPTION_KEY,
		OPTION_VALUE,
		OPTION_ASSIGNMENT,
		CONFIGURATION_START,
		CONFIGURATION_END,
		ENTRY_END,
	}

	private static class ConfigurationReader {
		/**
		 * Created anew in every read call, so one reader object can parse the file again on each
		 * refresh.
		 */
		private StreamTokenizer _tokenizer;

		/**
		 * One-token lookahead: the type of the token not yet consumed, filled only through
		 * nextToken so line ends never appear here.
		 */
		private int _nextToken;

		private final FileHandle _configHandle;

		private ConfigurationReader(final FileHandle configHandle) {
			_configHandle = configHandle;
		}

		/**
		 * Parses repeated blocks of the form name { module flag key="value" ... ; ... }; until end
		 * of file. For example Other { com.x.M required debug="true"; }; maps Other to one entry
		 * for com.x.M with flag REQUIRED and option debug=true. An empty file yields an empty map.
		 */
		public Map<String, List<AppConfigurationEntry>> read() throws IOException {
			final Map<String, List<AppConfigurationEntry>> configurations = new HashMap<>();
			final Reader reader = new InputStreamReader(_configHandle.load());
			try {
				_tokenizer = new StreamTokenizer(reader);
				// A double-quoted run becomes one token whose sval holds the content without
				// quotes, with backslash escapes decoded.
				_tokenizer.quoteChar(QUOTE);
				// Adds $, - and _ to the word characters so names containing them inside stay
				// single word tokens.
				_tokenizer.wordChars('$' , '$');
				_tokenizer.wordChars('-' , '-');
				_tokenizer.wordChars('_' , '_');
				// Keeps words in their written case, as class names are case sensitive.
				_tokenizer.lowerCaseMode(false);

				_tokenizer.slashSlashComments(true);
				_tokenizer.slashStarComments(true);
				// Line ends are reported as tokens, but nextToken drops them, so the layout of the
				// file is free.
				_tokenizer.eolIsSignificant(true);

				// Primes the lookahead; every later step consumes it through read or by advancing
				// directly, as for the configuration name below.
				_nextToken = nextToken();
				while (_nextToken != StreamTokenizer.TT_EOF) { // long list of app configurations
					final String configName = _tokenizer.sval;
					_nextToken = nextToken();

					read(TokenType.CONFIGURATION_START);
					final List<AppConfigurationEntry> appConfigurationEntries = parseConfigurationEntries();
					read(TokenType.CONFIGURATION_END);
					read(TokenType.ENTRY_END);

					// Checked only after the whole block has parsed, so a duplicate name is
					// reported only when its block is otherwise valid.
					if (configurations.containsKey(configName)) {
						throw new IOException("configuration error: cannot specify multiple configuration entries with name '" + configName + '\'');
					}

					configurations.put(configName, appConfigurationEntries);
				}
			} finally {
				reader.close();
			}

			return configurations;
		}

		/**
		 * Parses module entries until a closing brace is peeked; the brace is left for the caller
		 * to consume. A block with no entries yields an empty list.
		 */
		private List<AppConfigurationEntry> parseConfigurationEntries() throws IOException {
			final ArrayList<AppConfigurationEntry> list = new ArrayList<>();
			while (!match(TokenType.CONFIGURATION_END)) {
				final String moduleName = read(TokenType.MODULE_CLASS_NAME);
				final String controlFlag = read(TokenType.CONTROL_FLAG);

				final AppConfigurationEntry.LoginModuleControlFlag moduleControlFlag;
				// Flags are compared ignoring case, so Required and REQUIRED both give REQUIRED;
				// any other word aborts the whole read.
				if ("required".equalsIgnoreCase(controlFlag)) {
					moduleControlFlag = AppConfigurationEntry.LoginModuleControlFlag.REQUIRED;
				} else if ("requisite".equalsIgnoreCase(controlFlag)) {
					moduleControlFlag = AppConfigurationEntry.LoginModuleControlFlag.REQUISITE;
				} else if ("sufficient".equalsIgnoreCase(controlFlag)) {
					moduleControlFlag = AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT;
				} else if ("optional".equalsIgnoreCase(controlFlag)) {
					moduleControlFlag = AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL;
				} else {
					throw new IOException("configuration error: invalid control flag '" + controlFlag + '\'');
				}

				final Map<String, String> options = new HashMap<>();
				// Options run until a semicolon is peeked; the key must be a bare word and the
				// value must be quoted. A repeated key overwrites the earlier value.
				while (!match(TokenType.ENTRY_END)) {
					String optionKey = read(TokenType.OPTION_KEY);
					read(TokenType.OPTION_ASSIGNMENT);
					String optionValue = read(TokenType.OPTION_VALUE);
					options.put(optionKey, optionValue);
				}
				read(TokenType.ENTRY_END);

				list.add(new AppConfigurationEntry(moduleName, moduleControlFlag, options));
			}

			return list;
		}

		/**
		 * Consumes the lookahead only if it is of the expected kind, then advances; returns the
		 * text for words and quoted strings and null for punctuation. Any mismatch, end of file
		 * included, throws the generic syntax error.
		 */
		private String read(final TokenType match) throws IOException {
			switch (_nextToken) {
				case '"': // quote
					if (match == TokenType.OPTION_VALUE) {
						final String result = _tokenizer.sval;
						_nextToken = nextToken();
						return result;
					}
					break;

				case '{':
					if (match == TokenType.CONFIGURATION_START) {
						_nextToken = nextToken();
						return null;
					}
					break;

				case '}':
					if (match == TokenType.CONFIGURATION_END) {
						_nextToken = nextToken();
						return null;
					}
					break;

				case ';':
					if (match == TokenType.ENTRY_END) {
						_nextToken = nextToken();
						return null;
					}
					break;

				case '=':
					if (match == TokenType.OPTION_ASSIGNMENT) {
						_nextToken = nextToken();
						return null;
					}
					break;

				case StreamTokenizer.TT_WORD:
					if (match == TokenType.MODULE_CLASS_NAME || match == TokenType.CONTROL_FLAG || match == TokenType.OPTION_KEY) {
						final String result = _tokenizer.sval;
						_nextToken = nextToken();
						return result;
					}
					break;
			}

			throw new IOException("configuration error: syntax error in JAAS file!");
		}

		/**
		 * Peeks without consuming; only a closing brace or a semicolon can match, which is all the
		 * loops need to find their ends.
		 */
		private boolean match(final TokenType match) {
			switch (_nextToken) {
				case '}':
					if (match == TokenType.CONFIGURATION_END) {
						return true;
					}
					break;

				case ';':
					if (match == TokenType.ENTRY_END) {
						return true;
					}
					break;
			}
			return false;
		}

		/**
		 * Skips line-end tokens and returns the next other type, TT_EOF included.
		 */
		private int nextToken() throws IOException {
			int i;
			while ((i = _tokenizer.nextToken()) == StreamTokenizer.TT_EOL);
			return i;
		}
	}

	private static class ConfigurationWriter {
		private static final String LINE_SEPARATOR = System.getProperty("line.separator");
		private FileHandle _configHandle;

		private ConfigurationWriter(final FileHandle configHandle) {
			_configHandle = configHandle;
		}

		/**
		 * Writes every configuration in the map's iteration order, in the format read expects.
		 * Both this writer and the reader's InputStreamReader use the platform default charset, so
		 * the two agree on the same host.
		 */
		public void write(final Map<String, List<AppConfigurationEntry>> configurations) throws IOException {
			final Writer writer = new OutputStreamWriter(_configHandle.getOutputStream());
			try {
				for (Map.Entry<String, List<AppConfigurationEntry>> configuration : configurations.entrySet()) {
					writer.write(configuration.getKey() + " {");
					for (final AppConfigurationEntry appConfigurationEntry : configuration.getValue()) {
						final String controlFlag;
						final AppConfigurationEntry.LoginModuleControlFlag flag = appConfigurationEntry.getControlFlag();
						if (flag == AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL) {
							controlFlag = "optional";
						} else if (flag == AppConfigurationEntry.LoginModuleControlFlag.REQUIRED) {
							controlFlag = "required";
						} else if (flag == AppConfigurationEntry.LoginModuleControlFlag.REQUISITE) {
							controlFlag = "requisite";
						} else if (flag == AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT) {
							controlFlag = "sufficient";
						} else {
							throw new IOException("configuration error: invalid control flag");
						}

						writer.write(LINE_SEPARATOR + '\t' + appConfigurationEntry.getLoginModuleName() + ' ' + controlFlag);

						final Map<String,?> optionMap = appConfigurationEntry.getOptions();
						if (!optionMap.isEmpty()) {
							for (Map.Entry<String, ?> optionEntry : optionMap.entrySet()) {
								// Values are written inside quotes with backslashes doubled; a value
								// containing a double quote would not read back the same way.
								writer.write(' ' + optionEntry.getKey() + "=\"" + String.valueOf(optionEntry.getValue()).replace("\\", "\\\\") + '"');
							}
						}
						writer.write(';' + LINE_SEPARATOR);
					}
					// The closing brace and semicolon satisfy CONFIGURATION_END and then ENTRY_END
					// when read back.
					writer.write("};" + LINE_SEPARATOR + LINE_SEPARATOR);
				} // write end
			} finally {
				writer.close();
			}
		}
	}

}
