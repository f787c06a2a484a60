<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="type"/>
  <xsl:param name="desc"/>
  <xsl:param name="filename"/>

  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>

  <xsl:template match="annotations">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
      <xsl:if test="not(annotation[@type = $type])">
        <annotation type="{$type}">
          <xsl:if test="$filename != 'annotations'">
            <xsl:attribute name="ann.loc"><xsl:value-of select="concat($filename, '-', $type, '.xml')"/></xsl:attribute>
          </xsl:if>
          <xsl:value-of select="$desc"/>
        </annotation>
      </xsl:if>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
