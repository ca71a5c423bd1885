<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>System information</title></head>
<body>
<h1>System information</h1>
<p><a href="do.SystemConfigurationServlet">System configuration</a></p>
<table border="1">
<tr><th>Server version</th><td>$CMS_VALUE(systemInfo.getServerVersionString().xmlEscape, default:"")$</td></tr>
<tr><th>Operating system</th><td>$CMS_VALUE(systemInfo.getOsName().xmlEscape, default:"")$</td></tr>
<tr><th>Date</th><td>$CMS_VALUE(systemInfo.getDate().xmlEscape, default:"")$</td></tr>
<tr><th>Wrapper</th><td>$CMS_IF(systemInfo.isWrapperControlled())$$CMS_VALUE(systemInfo.getWrapperVersion().xmlEscape, default:"")$ (user $CMS_VALUE(systemInfo.getWrapperUser().xmlEscape, default:"")$)$CMS_ELSE$not running under the wrapper$CMS_END_IF$</td></tr>
</table>
$CMS_SET(java, systemInfo.getJavaShellResult())$$CMS_IF(java != null)$<h2>java -version</h2>
<pre>$CMS_VALUE(java.getVersion().xmlEscape, default:"")$
$CMS_VALUE(java.getJava().xmlEscape, default:"")$
$CMS_IF(java.getJavaHotSpot() != null)$$CMS_VALUE(java.getJavaHotSpot().xmlEscape)$
$CMS_END_IF$$CMS_FOR(line, java.getAdditionalLines())$$CMS_VALUE(line.xmlEscape)$
$CMS_END_FOR$</pre>
$CMS_END_IF$$CMS_SET(javac, systemInfo.getJavacShellResult())$$CMS_IF(javac != null)$<h2>javac -version</h2>
<pre>$CMS_VALUE(javac.getVersion().xmlEscape, default:"")$</pre>
$CMS_END_IF$$CMS_SET(sysinfo, systemInfo.getSysinfoShellResult())$$CMS_IF(sysinfo != null)$$CMS_FOR(output, sysinfo.getSeparatedOutputs())$<h2>$CMS_VALUE(output.key.xmlEscape)$</h2>
<pre>$CMS_FOR(line, output.value)$$CMS_VALUE(line.xmlEscape)$
$CMS_END_FOR$</pre>
$CMS_END_FOR$$CMS_END_IF$</body>
</html>
