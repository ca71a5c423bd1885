<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Application tabs</title></head>
<body>
<h1>Application tabs</h1>
$CMS_IF(registeredAppTabs.isEmpty)$
<p>No application tabs are registered.</p>
$CMS_ELSE$
<table border="1">
<tr><th>Id</th><th>Name</th><th>URLs</th></tr>
$CMS_FOR(tab, registeredAppTabs)$<tr><td>$CMS_VALUE(tab.key)$</td><td>$CMS_VALUE(tab.value, default:"")$</td><td>$CMS_IF(!registeredAppUrls[tab.key].isNull)$$CMS_FOR(url, registeredAppUrls[tab.key])$$CMS_VALUE(url)$<br>$CMS_END_FOR$$CMS_END_IF$</td></tr>
$CMS_END_FOR$</table>
$CMS_END_IF$
<form method="post" action="do.AppTabServlet">
$CMS_VALUE(xsrfTokenField)$
<input type="hidden" name="use" value="Reset">
<input type="submit" value="Free all slots">
</form>
</body>
</html>
