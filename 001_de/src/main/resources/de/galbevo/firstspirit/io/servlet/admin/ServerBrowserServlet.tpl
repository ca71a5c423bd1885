<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Servers</title></head>
<body>
<h1>Servers</h1>
<p><a href="do.ServerBrowserServlet?use=Refresh">Search the network again</a></p>
<table border="1">
<tr><th>Name</th><th>Version</th><th>HTTP port</th><th>Socket port</th><th>Licence type</th><th>URL</th><th>Modules</th><th></th></tr>
$CMS_FOR(server, Servers)$<tr><td>$CMS_VALUE(server.name, default:"")$$CMS_IF(server.self)$ (this server)$CMS_END_IF$</td><td>$CMS_VALUE(server.version)$</td><td>$CMS_VALUE(server.httpPort, default:"")$</td><td>$CMS_VALUE(server.socketPort, default:"")$</td><td>$CMS_VALUE(server.licenseType, default:"")$</td><td>$CMS_VALUE(server.url, default:"")$</td><td>$CMS_FOR(module, server.modules)$$CMS_VALUE(module.name)$ $CMS_VALUE(module.version, default:"")$<br>$CMS_END_FOR$</td><td><a href="$CMS_VALUE(server.updateUrl)$">Update</a></td></tr>
$CMS_END_FOR$</table>
</body>
</html>
