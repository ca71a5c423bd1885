<%@ page contentType="text/html; charset=UTF-8" import="java.util.Arrays, java.util.List, de.galbevo.common.xml.XmlUtilities, de.galbevo.firstspirit.client.root.RootContext, de.galbevo.firstspirit.server.application.*" %>
<%@ taglib uri="/WEB-INF/root.tld" prefix="fs" %>
<%-- The root start page of the logged in user (behind WebAuthentication): the applications, the
     recent projects and the quickstarts, each with the links of its application plugins. --%>
<% final RootContext root = new RootContext(request);
   final List<Class<? extends ApplicationPlugin>> clients = Arrays.<Class<? extends ApplicationPlugin>>asList(SiteArchitectApplicationPlugin.class, ContentCreatorApplicationPlugin.class); %>
<!DOCTYPE html>
<html>
<head><title><%= XmlUtilities.normalizeText(root.getTitle()) %></title></head>
<body>
<h1><fs:serverName/></h1>
<p><a href="password.jsp">Change password</a></p>
<h2>Applications</h2>
<ul>
<fs:applicationPlugins configuration="<%= root.getPrimaryApplications() %>" fallback="<%= clients %>">
	<li><a href="${url}">${label}</a> ${description}</li>
</fs:applicationPlugins>
<fs:applicationPlugins configuration="<%= root.getSecondaryApplications() %>" fallback="<%= Arrays.<Class<? extends ApplicationPlugin>>asList(ServerManagerApplicationPlugin.class, ServerMonitorApplicationPlugin.class) %>">
	<li><a href="${url}">${label}</a> ${description}</li>
</fs:applicationPlugins>
</ul>
<h2>Recent projects</h2>
<ul>
<fs:recentProjects>
	<li>${project.name}<fs:applicationPlugins project="${project}" fallback="<%= clients %>"> <a href="${url}">${label}</a></fs:applicationPlugins></li>
</fs:recentProjects>
</ul>
<h2>Quickstarts</h2>
<ul>
<fs:quickStarts>
	<li>${quickstart.project.name}<fs:applicationPlugins quickstart="${quickstart}"> <a href="${url}">${label}</a></fs:applicationPlugins></li>
</fs:quickStarts>
</ul>
</body>
</html>
