/*
 * Reads an XML application descriptor from disk, checks its signature, and turns it into a mutable
 * value object that the launcher reads through getters. parseAndVerify evaluates fixed XPath
 * expressions under /application and hands nested plugin, cookie, icon and resource nodes to
 * private helpers, which build the small config beans. Some values are derived while parsing, so
 * setter order matters: the title can fall back to a legacy title element, and the server name can
 * fall back to host:port once host and port are set. A failed signature check or any failure
 * inside the parse yields null rather than a partly filled object.
 */
package de.galbevo.firstspirit.launcher.config;

import com.install4j.runtime.util.Base64;

import de.galbevo.firstspirit.launcher.logging.Logging;
import de.galbevo.firstspirit.launcher.utils.StringUtils;
import de.galbevo.firstspirit.launcher.utils.XmlParser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Configuration represents the application itself.
 * The application itself contains all necessary information how
 * to connect to the FirstSpirit server.
 */
@LegacySupported
public class Configuration
{
    /**
     * Cookies in document order; getCookieHeader joins them in this order.
     */
    private final List<Cookie> _cookies = new ArrayList<>();
    /**
     * Launch arguments, one per argument element, in document order.
     */
    private final List<String> _arguments = new ArrayList<>();

    /**
     * Plugins listed under plugins/primary; isPrimaryPlugin matches the configured type against
     * these.
     */
    protected final List<Plugin> _primaryPlugins = new ArrayList<>();
    protected final List<Plugin> _secondaryPlugins = new ArrayList<>();

    /**
     * Path the descriptor was read from, set before any XML value.
     */
    private Path _source;
    private String _serverVersion;
    private String _serverReleaseName;
    private String _type;
    private String _title;
    private String _user;
    private String _project;
    private String _serverName;
    /**
     * Its absence is what isLegacy reports as a legacy descriptor.
     */
    private String _sourceUrl;
    /**
     * Connection URL, kept separate from host and port, which are stored as raw strings.
     */
    private String _url;
    private String _host;
    private String _port;
    private String _proxy;
    private String _mainClass;
    private String _heapSize;
    private String _launcherUpdates;
    /**
     * Filled from the resources/jre element, while the Mac runtime comes from resources/jre-mac.
     */
    private Resource _jreWin;
    private Resource _jreMac;
    private Resource _jar;
    private Resource _policy;

    /**
     * Parses and verifies the configuration file.
     *
     * @param configFile the configuration file to parse
     * @return the resulting configuration, or null on failure
     */
    @Nullable
    public static Configuration parseAndVerify(@NotNull final Path configFile) throws IOException
    {
        Logging.info("Parsing configuration from '" + configFile + "'...", Configuration.class);
        // The file is read before the try block, so read errors reach the caller as IOException
        // instead of turning into a null result.
        final String configString = new String(Files.readAllBytes(configFile), StandardCharsets.UTF_8);

        try
        {
            final Document xmlDocument = XmlParser.parseXml(configString);

            // The signature is checked before any value is read, so an unverified document never
            // fills a Configuration; this path returns null without logging here.
            if (!XmlParser.verifyXmlSignature(xmlDocument))
            {
                return null;
            }

            final Configuration config = new Configuration();
            config.setSource(configFile);

            final XPath xPath = XPathFactory.newInstance().newXPath();
            // The String form of XPath.evaluate yields the empty string for a missing element, not
            // null, so the null checks below depend on how each setter treats empty input.
            config.setType(((String) xPath.evaluate("/application/type/text()", xmlDocument)));
            config.setSourceUrl(((String) xPath.evaluate("/application/source-url/text()", xmlDocument)));
            config.setTitle(((String) xPath.evaluate("/application/description/name/text()", xmlDocument)));
            config.setUser(((String) xPath.evaluate("/application/description/user/text()", xmlDocument)));
            config.setProject(((String) xPath.evaluate("/application/description/project/text()", xmlDocument)));
            config.setServerName(((String) xPath.evaluate("/application/description/server/text()", xmlDocument)));
            config.setServerVersion(((String) xPath.evaluate("/application/version/text()", xmlDocument)));
            config.setServerReleaseName(((String) xPath.evaluate("/application/release-name/text()", xmlDocument)));

            // The description name is preferred; the top-level title element is consulted only
            // when no title was stored.
            if (config.getTitle() == null)
            {
                String title = ((String) xPath.evaluate("/application/title/text()", xmlDocument));
                if (title != null && !title.isEmpty())
                {
                    // Create the pattern to match the need for fs5 legacy title
                    Pattern pattern = Pattern.compile("FirstSpirit\\s+(\\w+)\\s+\\(.*\\)");
                    // Create a matcher with an input string
                    Matcher matcher = pattern.matcher(title);
                    // find() matches anywhere in the text: a title with the fixed prefix followed
                    // by "Editor (desktop)" is reduced to "Editor", and a title that does not
                    // match is stored unchanged.
                    if (matcher.find())
                    {
                        // Get the first group
                        title = matcher.group(1);
                    }
                    config.setTitle(title);
                }
            }

            // Plugins keep document order; each node becomes a Plugin through parsePlugin.
            final NodeList primaryPlugins = ((NodeList) xPath.evaluate("/application/plugins/primary/plugin", xmlDocument, XPathConstants.NODESET));
            for (int i = 0; i < primaryPlugins.getLength(); i++)
            {
                config.addPrimaryPlugin(parsePlugin(primaryPlugins.item(i)));
            }

            final NodeList secondaryPlugins = ((NodeList) xPath.evaluate("/application/plugins/secondary/plugin", xmlDocument, XPathConstants.NODESET));
            for (int i = 0; i < secondaryPlugins.getLength(); i++)
            {
                config.addSecondaryPlugin(parsePlugin(secondaryPlugins.item(i)));
            }

            config.setMainClass(((String) xPath.evaluate("/application/parameter/class/text()", xmlDocument)));
            config.setHeapSize(((String) xPath.evaluate("/application/parameter/heap-size/text()", xmlDocument)));

            // getTextContent takes all text under each argument element, including text in nested
            // elements.
            final NodeList arguments = ((NodeList) xPath.evaluate("/application/parameter/arguments/argument", xmlDocument, XPathConstants.NODESET));
            for (int i = 0; i < arguments.getLength(); i++)
            {
                config.addArgument(arguments.item(i).getTextContent());
            }

            config.setUrl(((String) xPath.evaluate("/application/connection/url/text()", xmlDocument)));
            config.setHost(((String) xPath.evaluate("/application/connection/host/text()", xmlDocument)));
            config.setPort(((String) xPath.evaluate("/application/connection/port/text()", xmlDocument)));
            config.setProxy(((String) xPath.evaluate("/application/connection/proxy/text()", xmlDocument)));

            final NodeList cookies = ((NodeList) xPath.evaluate("/application/cookies/cookie", xmlDocument, XPathConstants.NODESET));
            for (int i = 0; i < cookies.getLength(); i++)
            {
                config.addCookie(parseCookie(cookies.item(i)));
            }

            // Runs after host and port are set. For example, host "cms" and port "8000" give the
            // server name "cms:8000".
            if (config.getServerName() == null)
            {
                config.setServerName(config.getHost() + ':' + config.getPort());
            }

            // An absent resource element gives a null resource. A present one must carry a numeric
            // crc, or the NumberFormatException is caught below and the whole configuration
            // becomes null.
            config.setJreWin(parseResource((Element) xPath.evaluate("/application/resources/jre", xmlDocument, XPathConstants.NODE)));
            config.setJreMac(parseResource((Element) xPath.evaluate("/application/resources/jre-mac", xmlDocument, XPathConstants.NODE)));
            config.setJar(parseResource((Element) xPath.evaluate("/application/resources/jar", xmlDocument, XPathConstants.NODE)));
            config.setPolicy(parseResource((Element) xPath.evaluate("/application/resources/policy", xmlDocument, XPathConstants.NODE)));
            config.setLauncherUpdates(((String) xPath.evaluate("/application/launcher/updates-xml/text()", xmlDocument)));

            return config;
        }
        catch (final Throwable e)
        {
            // Catching Throwable turns XML, XPath, number and decoding failures alike into a
            // logged error and a null result.
            Logging.error("Parsing of XML failed", e, Configuration.class);
        }

        return null;
    }

    @NotNull
    private static Cookie parseCookie(@NotNull final Node node) throws XPathExpressionException {
        // Paths here are relative, so name and value are read from the given cookie element only.
        final XPath xPath = XPathFactory.newInstance().newXPath();

        final Cookie cookie = new Cookie();
        cookie.setName(xPath.evaluate("name/text()", node));
        cookie.setValue(xPath.evaluate("value/text()", node));
        return cookie;
    }

    @NotNull
    private static Plugin parsePlugin(@NotNull final Node node) throws XPathExpressionException
    {
        final XPath xPath = XPathFactory.newInstance().newXPath();

        final Plugin plugin = new Plugin();
        plugin.setType(xPath.evaluate("type/text()", node));
        plugin.setLabel(xPath.evaluate("label/text()", node));
        plugin.setDescription(xPath.evaluate("description/text()", node));
        plugin.setUrl(xPath.evaluate("url/text()", node));
        // Each icon element that is absent leaves the matching icon null, because parsePluginIcon
        // returns null for a null node.
        plugin.setIconWhiteBackground(parsePluginIcon(((Node) xPath.evaluate("icon-dark", node, XPathConstants.NODE))));
        plugin.setIconDarkBackground(parsePluginIcon(((Node) xPath.evaluate("icon-white", node, XPathConstants.NODE))));

        return plugin;
    }

    @Nullable
    private static PluginIcon parsePluginIcon(@Nullable final Node node) throws XPathExpressionException
    {
        if (node != null)
        {
            final XPath xPath = XPathFactory.newInstance().newXPath();
            final PluginIcon icon = new PluginIcon();
            icon.setUrl(xPath.evaluate("url/text()", node));

            // content of data is base64-encoded
            final String iconDark = xPath.evaluate("data/text()", node);
            // An empty or missing data element leaves the bytes null, while the icon URL is still
            // set.
            if (iconDark != null && !iconDark.isEmpty())
            {
                icon.setBytes(Base64.decode(iconDark));
            }

            return icon;
        }

        return null;
    }

    @Nullable
    private static Resource parseResource(@Nullable final Node element) throws XPathExpressionException
    {
        if (element == null)
        {
            return null;
        }

        final XPath xPath = XPathFactory.newInstance().newXPath();
        final Resource resource = new Resource();
        resource.setVersion(xPath.evaluate("version/text()", element));
        // The crc value is mandatory: an empty string makes Long.parseLong throw, which fails the
        // whole parse.
        resource.setCrc(Long.parseLong((xPath.evaluate("crc/text()", element))));
        resource.setSha256(xPath.evaluate("sha-256/text()", element));
        resource.setUrl(xPath.evaluate("url/text()", element));
        try
        {
            // The size is optional: a missing or non-numeric value is ignored, and the size stays
            // at its default of 0.
            resource.setSize(Long.parseLong((xPath.evaluate("size/text()", element))));
        }
        catch (final NumberFormatException e)
        {
            // ignore
        }

        return resource;
    }

    @LegacySupported
    @NotNull
    public Path getSource()
    {
        return _source;
    }

    public void setSource(final Path value)
    {
        _source = value;
    }

    @LegacySupported
    @Nullable
    public Resource getJreWin()
    {
        return _jreWin;
    }

    public void setJreWin(final Resource jreWin)
    {
        _jreWin = jreWin;
    }

    @Nullable
    public Resource getJreMac()
    {
        return _jreMac;
    }

    public void setJreMac(final Resource jreMac)
    {
        _jreMac = jreMac;
    }

    @LegacySupported
    @Nullable
    public Resource getJar()
    {
        return _jar;
    }

    public void setJar(final Resource jar)
    {
        _jar = jar;
    }

    @LegacySupported
    @Nullable
    public Resource getPolicy()
    {
        return _policy;
    }

    public void setPolicy(final Resource policy)
    {
        _policy = policy;
    }

    @LegacySupported
    @NotNull
    public List<Cookie> getCookies()
    {
        // Returns a read-only view that still reflects later additions; callers cannot modify it.
        return Collections.unmodifiableList(_cookies);
    }

    private void addCookie(@Nullable final Cookie cookies)
    {
        if (cookies != null)
        {
            _cookies.add(cookies);
        }
    }

    @NotNull
    public List<Plugin> getPrimaryPlugins()
    {
        return Collections.unmodifiableList(_primaryPlugins);
    }

    private void addPrimaryPlugin(@Nullable final Plugin plugin)
    {
        if (plugin != null)
        {
            _primaryPlugins.add(plugin);
        }
    }

    @NotNull
    public List<Plugin> getSecondaryPlugins()
    {
        return Collections.unmodifiableList(_secondaryPlugins);
    }

    private void addSecondaryPlugin(@Nullable final Plugin plugin)
    {
        if (plugin != null)
        {
            _secondaryPlugins.add(plugin);
        }
    }

    @LegacySupported
    @Nullable
    public String getCookieHeader()
    {
        // Pairs are joined as name=value separated by "; ", for example "a=1; b=2". The result is
        // null when there are no cookies.
        if (!_cookies.isEmpty())
        {
            final StringBuilder cookies = new StringBuilder();
            for (Cookie cookie : _cookies)
            {
                if (cookies.length() > 0)
                {
                    cookies.append("; ");
                }
                cookies.append(cookie.getName()).append("=").append(cookie.getValue());
            }
            return cookies.toString();
        }

        return null;
    }

    @LegacySupported
    public String getUrl()
    {
        return _url;
    }

    public void setUrl(final String url)
    {
        _url = url;
    }

    @LegacySupported
    public String getHost()
    {
        return _host;
    }

    private void setHost(final String host)
    {
        _host = host;
    }

    @LegacySupported
    public String getPort()
    {
        return _port;
    }

    private void setPort(final String port)
    {
        _port = port;
    }

    @LegacySupported
    @Nullable
    public URL getProxyURL() throws MalformedURLException
    {
        // A stored proxy string that is not a valid URL makes the URL constructor throw
        // MalformedURLException to the caller.
        if (_proxy != null)
        {
            return new URL(_proxy);
        }
        return null;
    }

    private void setProxy(final String proxy)
    {
        _proxy = StringUtils.notEmpty(proxy);
    }

    @LegacySupported
    @NotNull
    public List<String> getArguments()
    {
        return Collections.unmodifiableList(_arguments);
    }

    private void addArgument(@Nullable final String argument)
    {
        if (argument != null)
        {
            _arguments.add(argument);
        }
    }

    @LegacySupported
    public String getMainClass()
    {
        return _mainClass;
    }

    private void setMainClass(final String mainClass)
    {
        _mainClass = mainClass;
    }

    @LegacySupported
    public String getHeapSize()
    {
        return _heapSize;
    }

    private void setHeapSize(final String heapSize)
    {
        _heapSize = heapSize;
    }

    @Nullable
    public String getLauncherUpdates()
    {
        return _launcherUpdates;
    }

    private void setLauncherUpdates(final String launcherUpdates)
    {
        _launcherUpdates = StringUtils.notEmpty(launcherUpdates);
    }

    @Nullable
    public String getType()
    {
        return _type;
    }

    public void setType(final String type)
    {
        _type = StringUtils.notEmpty(type);
    }

    @LegacySupported
    public String getTitle()
    {
        return _title;
    }

    public void setTitle(final String title)
    {
        _title = StringUtils.notEmpty(title);
    }

    @Nullable
    public String getProject()
    {
        return _project;
    }

    public void setProject(final String project)
    {
        _project = StringUtils.notEmpty(project);
    }

    @Nullable
    public String getSourceUrl()
    {
        return _sourceUrl;
    }

    public void setSourceUrl(final String sourceUrl)
    {
        _sourceUrl = StringUtils.notEmpty(sourceUrl);
    }

    @LegacySupported
    @Nullable
    public String getServerVersion()
    {
        return _serverVersion;
    }

    public void setServerVersion(final String serverVersion)
    {
        _serverVersion = StringUtils.notEmpty(serverVersion);
    }

    @Nullable
    public String getServerReleaseName()
    {
        return _serverReleaseName;
    }

    public void setServerReleaseName(final String serverReleaseName)
    {
        _serverReleaseName = StringUtils.notEmpty(serverReleaseName);
    }

    @Nullable
    public String getUser()
    {
        return _user;
    }

    public void setUser(final String user)
    {
        _user = StringUtils.notEmpty(user);
    }

    @Nullable
    public String getServerName()
    {
        return _serverName;
    }

    public void setServerName(final String serverName)
    {
        _serverName = StringUtils.notEmpty(serverName);
    }

    public boolean isLegacy()
    {
        // A descriptor without a source-url element counts as legacy.
        return getSourceUrl() == null;
    }

    public boolean isPrimaryPlugin()
    {
        // Legacy descriptors and those without a type are never primary plugins.
        if (isLegacy() || getType() == null)
        {
            return false;
        }

        for (Plugin plugin : getPrimaryPlugins())
        {
            // The first primary plugin whose type equals the configured type decides the result;
            // secondary plugins are not consulted.
            if (getType().equals(plugin.getType()))
            {
                return true;
            }
        }

        return false;
    }
}
