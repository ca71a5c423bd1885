<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Wrapper configuration</title></head>
<body>
<h1>Wrapper configuration</h1>
$CMS_IF(resultMessage)$<p>The configuration has been saved.$CMS_IF(restarting != null && restarting)$ The server is restarting.$CMS_END_IF$</p>
$CMS_END_IF$$CMS_IF(syntaxError != null)$<p>The configuration is not valid and was not saved: $CMS_VALUE(syntaxError.xmlEscape)$</p>
$CMS_END_IF$$CMS_IF(listMode)$<p><a href="do.WrapperServlet?edit=1">Edit</a></p>
<table border="1">
<tr><th>Property</th><th>Value</th></tr>
$CMS_FOR(property, wrapperProperties)$<tr><td>$CMS_VALUE(property.getKey().xmlEscape)$</td><td>$CMS_IF(property.getValue() != null)$$CMS_VALUE(property.getValue().toString().xmlEscape)$$CMS_END_IF$</td></tr>
$CMS_END_FOR$</table>
$CMS_ELSE$<form method="post" action="do.WrapperServlet">
$CMS_VALUE(xsrfTokenField)$
<p>wrapper.conf:<br><textarea name="wrapperProperties" rows="30" cols="100">$CMS_VALUE(wrapperProperties.xmlEscape, default:"")$</textarea></p>
$CMS_IF(wrapperIncludeAvailable)$<p>Java version include:<br><textarea name="wrapperIncludeProperties" rows="15" cols="100">$CMS_VALUE(wrapperIncludeProperties.xmlEscape, default:"")$</textarea></p>
$CMS_END_IF$<p><label><input type="checkbox" name="restart" value="1"> Restart the server after saving</label></p>
<p><input type="submit" value="Save"> <a href="do.WrapperServlet">Cancel</a></p>
</form>
$CMS_IF(wrapperVendorIncludeAvailable != null && wrapperVendorIncludeAvailable)$<h2>Vendor settings (fs-wrapper-vendor.conf)</h2>
<table border="1">
<tr><th>Property</th><th>Value</th></tr>
$CMS_FOR(property, wrapperVendorIncludeProperties)$<tr><td>$CMS_VALUE(property.getKey().xmlEscape)$</td><td>$CMS_IF(property.getValue() != null)$$CMS_VALUE(property.getValue().toString().xmlEscape)$$CMS_END_IF$</td></tr>
$CMS_END_FOR$</table>
$CMS_END_IF$$CMS_END_IF$</body>
</html>
