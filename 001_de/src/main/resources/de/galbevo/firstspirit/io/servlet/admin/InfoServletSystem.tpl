<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>System information</title></head>
<body>
<h1>System information</h1>
<table border="1">
<tr><th>Host name</th><td>$CMS_VALUE(systemInfo.serverHostname, default:"")$</td></tr>
<tr><th>IP address</th><td>$CMS_VALUE(systemInfo.IP, default:"")$</td></tr>
<tr><th>Version</th><td>$CMS_VALUE(systemInfo.version, default:"")$</td></tr>
<tr><th>HTTP port</th><td>$CMS_VALUE(systemInfo.httpPort)$</td></tr>
<tr><th>Socket port</th><td>$CMS_VALUE(systemInfo.socketPort)$</td></tr>
<tr><th>Internal servlet engine</th><td>$CMS_IF(systemInfo.applicationServerIntern)$yes$CMS_ELSE$no$CMS_END_IF$</td></tr>
<tr><th>Licensee</th><td>$CMS_VALUE(systemInfo.licensee, default:"")$</td></tr>
<tr><th>Licence expires</th><td>$CMS_IF(systemInfo.expiredDate.timeInMillis == 0)$-$CMS_ELSE$$CMS_VALUE(systemInfo.expiredDate)$$CMS_END_IF$</td></tr>
<tr><th>Maximum sessions</th><td>$CMS_VALUE(systemInfo.maxUsers)$</td></tr>
<tr><th>Users</th><td>$CMS_VALUE(systemInfo.numberOfUsers)$</td></tr>
<tr><th>Projects (active / inactive / maximum)</th><td>$CMS_VALUE(systemInfo.installedProjects)$ / $CMS_VALUE(systemInfo.inactiveProjects)$ / $CMS_VALUE(systemInfo.maxProjects)$</td></tr>
<tr><th>Server started</th><td>$CMS_VALUE(systemInfo.serverStartTime.format("yyyy-MM-dd HH:mm:ss"))$</td></tr>
<tr><th>Uptime</th><td>$CMS_VALUE(systemInfo.serverUptime)$</td></tr>
<tr><th>Server path</th><td>$CMS_VALUE(systemInfo.serverPath, default:"")$</td></tr>
<tr><th>Java version</th><td>$CMS_VALUE(systemInfo.javaVersion, default:"")$</td></tr>
<tr><th>Java path</th><td>$CMS_VALUE(systemInfo.javaPath, default:"")$</td></tr>
$CMS_IF(systemInfo.wrapped)$<tr><th>Wrapper version</th><td>$CMS_VALUE(systemInfo.wrapperVersion, default:"")$$CMS_IF(!systemInfo.wrapperVersionValid)$ (outdated!)$CMS_END_IF$</td></tr>
$CMS_END_IF$</table>
</body>
</html>
