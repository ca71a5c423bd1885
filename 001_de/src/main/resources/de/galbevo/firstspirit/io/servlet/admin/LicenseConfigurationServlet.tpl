<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Licence configuration</title></head>
<body>
<h1>Licence configuration</h1>
$CMS_IF(resultMessage)$<p>The licence configuration has been saved.</p>
$CMS_END_IF$
<table border="1">
<tr><th>Server</th><td>$CMS_VALUE(serverName, default:"")$</td></tr>
<tr><th>Licence</th><td>$CMS_VALUE(license, default:"")$</td></tr>
<tr><th>Licence type</th><td>$CMS_VALUE(licenseType, default:"")$</td></tr>
<tr><th>Valid to</th><td>$CMS_VALUE(licenseValidTo, default:"")$</td></tr>
</table>
<form method="post" action="do.LicenseConfigurationServlet">
$CMS_VALUE(xsrfTokenField)$
<textarea name="licenseConf" rows="20" cols="100">$CMS_VALUE(licenseConfContent.xmlEscape, default:"")$</textarea><br>
<input type="submit" value="Save">
</form>
</body>
</html>
