<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>System configuration</title></head>
<body>
<h1>System configuration</h1>
<p><a href="do.SystemConfigurationServlet?mode=shell">System information (shell)</a> <a href="do.SystemConfigurationServlet?mode=explorer">Server directory</a></p>
<table border="1">
<tr><th>Memory (load / free / total / max)</th><td>$CMS_VALUE(systemInfo.getMemoryLoadFormatted())$ / $CMS_VALUE(systemInfo.getMemoryFreeFormatted())$ / $CMS_VALUE(systemInfo.getMemoryTotalFormatted())$ / $CMS_VALUE(systemInfo.getMemoryMaxFormatted())$</td></tr>
<tr><th>JVM</th><td>$CMS_VALUE(systemInfo.getJvmName().xmlEscape, default:"")$</td></tr>
<tr><th>Java runtime</th><td>$CMS_VALUE(systemInfo.getJavaRuntime().xmlEscape, default:"")$</td></tr>
<tr><th>Operating system</th><td>$CMS_VALUE(systemInfo.getOsName().xmlEscape, default:"")$</td></tr>
<tr><th>Processors</th><td>$CMS_VALUE(systemInfo.getProcessorCount())$</td></tr>
<tr><th>Current time</th><td>$CMS_VALUE(systemInfo.getCurrentTime().format("yyyy-MM-dd HH:mm:ss"))$</td></tr>
<tr><th>Working directory</th><td>$CMS_VALUE(systemInfo.getWorkingDir().xmlEscape, default:"")$</td></tr>
</table>
<h2>System properties</h2>
<table border="1">
<tr><th>Name</th><th>Value</th></tr>
$CMS_FOR(property, systemProperties)$<tr><td>$CMS_VALUE(property.getKey().xmlEscape)$</td><td>$CMS_IF(property.getValue() != null)$$CMS_VALUE(property.getValue().toString().xmlEscape)$$CMS_END_IF$</td></tr>
$CMS_END_FOR$</table>
</body>
</html>
