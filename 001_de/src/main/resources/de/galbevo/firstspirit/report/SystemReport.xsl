<?xml version="1.0" encoding="UTF-8"?>
<!-- The system report (the REPORT document of XmlSystemReportImpl) as html: title, info, overview, then each section with its content -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>

  <xsl:template match="/REPORT">
    <html>
      <head><title><xsl:value-of select="TITLE"/></title></head>
      <body>
        <h1><xsl:value-of select="TITLE"/></h1>
        <p><xsl:value-of select="INFO/TIMESTAMP"/> - <xsl:value-of select="INFO/USER"/></p>
        <p><xsl:value-of select="INFO/COMMENT/@name"/><xsl:text> </xsl:text><xsl:value-of select="INFO/COMMENT"/></p>
        <h2><xsl:value-of select="TOC/@name"/></h2>
        <ul><xsl:apply-templates select="TOC/*" mode="toc"/></ul>
        <xsl:apply-templates select="*[not(self::TITLE or self::LOGO or self::INFO or self::TOC or self::FOOTER)]"/>
        <p><xsl:value-of select="FOOTER"/></p>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="*" mode="toc">
    <li><xsl:value-of select="@name"/><xsl:if test="*"><ul><xsl:apply-templates select="*" mode="toc"/></ul></xsl:if></li>
  </xsl:template>

  <xsl:template match="*">
    <div>
      <xsl:if test="@name"><h3><xsl:value-of select="@name"/></h3></xsl:if>
      <xsl:choose>
        <xsl:when test="@preformatted = 'true'"><pre><xsl:value-of select="text()"/></pre></xsl:when>
        <xsl:otherwise><p><xsl:value-of select="text()"/></p></xsl:otherwise>
      </xsl:choose>
      <xsl:apply-templates select="*"/>
    </div>
  </xsl:template>
</xsl:stylesheet>
