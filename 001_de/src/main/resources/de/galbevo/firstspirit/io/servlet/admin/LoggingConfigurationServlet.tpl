<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Logging configuration</title></head>
<body>
<h1>Logging configuration</h1>
$CMS_IF(resultMessage)$<p>The configuration "$CMS_VALUE(confName, default:"")$" has been saved.</p>
$CMS_END_IF$
$CMS_IF(!loggingConfList.isNull)$
<table border="1">
<tr><th>Configuration</th><th>Active</th><th></th><th></th></tr>
$CMS_FOR(conf, loggingConfList)$<tr><td>$CMS_VALUE(conf)$</td><td>$CMS_IF(conf == loggingConfActive)$yes$CMS_END_IF$</td><td><a href="do.LoggingConfigurationServlet?type=edit&amp;confName=$CMS_VALUE(conf.urlEncode)$">Edit</a></td><td><form method="post" action="do.LoggingConfigurationServlet">$CMS_VALUE(xsrfTokenField)$<input type="hidden" name="type" value="use"><input type="hidden" name="confName" value="$CMS_VALUE(conf.xmlEscape)$"><input type="submit" value="Activate"></form></td></tr>
$CMS_END_FOR$</table>
$CMS_ELSE$
<h2>$CMS_VALUE(confName, default:"")$</h2>
<form method="post" action="do.LoggingConfigurationServlet">
$CMS_VALUE(xsrfTokenField)$
<input type="hidden" name="confName" value="$CMS_IF(!confName.isNull)$$CMS_VALUE(confName.xmlEscape)$$CMS_END_IF$">
<textarea name="loggingConf" rows="30" cols="100">$CMS_IF(!loggingConfContent.isNull)$$CMS_VALUE(loggingConfContent.xmlEscape)$$CMS_END_IF$</textarea><br>
<input type="submit" value="Save">
</form>
<p><a href="do.LoggingConfigurationServlet">Back</a></p>
$CMS_END_IF$
</body>
</html>
