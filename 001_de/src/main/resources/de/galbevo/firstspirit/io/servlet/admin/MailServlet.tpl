<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Send by mail</title></head>
<body>
<h1>Send by mail</h1>
$CMS_IF(message)$
$CMS_IF(success)$
<p>The mail has been sent.</p>
$CMS_ELSE$
<p>The mail could not be sent.</p>
$CMS_END_IF$
$CMS_ELSE$
<form method="post" action="do.MailServlet">
$CMS_VALUE(xsrfTokenField)$
<table>
<tr><td><input type="radio" name="re_type" value="defaultRecipient" checked> Recipient</td>
<td><select name="defaultRecipient">$CMS_FOR(recipient, defaultRecipients)$<option value="$CMS_VALUE(stringUtil.normalize(recipient))$">$CMS_VALUE(stringUtil.normalize(recipient))$</option>$CMS_END_FOR$</select></td></tr>
<tr><td><input type="radio" name="re_type" value="otherRecipient"> Other recipient</td>
<td><input type="text" name="otherRecipient" size="40"></td></tr>
<tr><td>Subject</td><td><input type="text" name="subject" size="40"></td></tr>
<tr><td>Comment</td><td><textarea name="comment" rows="8" cols="60"></textarea></td></tr>
<tr><td>Data</td><td>$CMS_VALUE(stringUtil.normalize(type))$</td></tr>
<tr><td>Attachments</td><td>$CMS_FOR(attachment, attachments)$<a href="do.MailServlet?download=$CMS_VALUE(attachment.urlEncode("UTF-8"))$">$CMS_VALUE(stringUtil.normalize(attachment))$</a><br>
$CMS_END_FOR$</td></tr>
</table>
<input type="submit" value="Send">
</form>
$CMS_END_IF$
</body>
</html>
