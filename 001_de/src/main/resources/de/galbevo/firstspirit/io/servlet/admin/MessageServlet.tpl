<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Send message</title></head>
<body>
<h1>Send message</h1>
<form method="post" action="do.MessageServlet">
$CMS_VALUE(xsrfTokenField)$
$CMS_IF(!requestParameter.sessionId.isNull)$
<p>To session $CMS_VALUE(stringUtil.normalize(requestParameter.sessionId))$</p>
<input type="hidden" name="userMessage" value="true">
<input type="hidden" name="sessionId" value="$CMS_VALUE(stringUtil.normalize(requestParameter.sessionId))$">
$CMS_ELSE$
<p>To all users</p>
$CMS_END_IF$
<textarea name="message" rows="6" cols="60"></textarea><br>
<input type="submit" value="Send">
</form>
</body>
</html>
