<?xml version="1.0" encoding="UTF-8"?>
<!-- The contract (<smlouva> of ContractService.createContractXml) as XSL-FO for FOP: one A4 page.
     An empty <smlouva/> gives the blank form with dotted lines in place of the data. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:fo="http://www.w3.org/1999/XSL/Format" xmlns:fox="http://xmlgraphics.apache.org/fop/extensions">
  <xsl:output method="xml" encoding="UTF-8" indent="no"/>

  <xsl:template match="/smlouva">
    <fo:root xml:lang="cs" font-family="DejaVu Sans" font-size="10pt">
      <fo:layout-master-set>
        <fo:simple-page-master master-name="A4" page-width="210mm" page-height="297mm" margin="20mm">
          <fo:region-body/>
        </fo:simple-page-master>
      </fo:layout-master-set>
      <fo:page-sequence master-reference="A4">
        <fo:flow flow-name="xsl-region-body">
          <fo:block font-size="16pt" font-weight="bold" text-align="center" space-after="8mm">Smlouva o poskytování služby</fo:block>
          <fo:block font-weight="bold" space-after="2mm">Poskytovatel</fo:block>
          <fo:block space-after="6mm">Example Vendor Ltd.</fo:block>
          <fo:block font-weight="bold" space-after="2mm">Uživatel</fo:block>
          <fo:table table-layout="fixed" width="100%" space-after="6mm">
            <fo:table-column column-width="45mm"/>
            <fo:table-column column-width="proportional-column-width(1)"/>
            <fo:table-body>
              <xsl:call-template name="row"><xsl:with-param name="label">Název</xsl:with-param><xsl:with-param name="value" select="nazev"/></xsl:call-template>
              <xsl:call-template name="row"><xsl:with-param name="label">IČO</xsl:with-param><xsl:with-param name="value" select="ico"/></xsl:call-template>
              <xsl:call-template name="row"><xsl:with-param name="label">Sídlo</xsl:with-param><xsl:with-param name="value" select="sidlo"/></xsl:call-template>
              <xsl:call-template name="row"><xsl:with-param name="label">Registrační e-mail</xsl:with-param><xsl:with-param name="value" select="emailRegistracni"/></xsl:call-template>
            </fo:table-body>
          </fo:table>
          <fo:block font-weight="bold" space-after="2mm">Předmět smlouvy</fo:block>
          <fo:table table-layout="fixed" width="100%" space-after="4mm">
            <fo:table-column column-width="45mm"/>
            <fo:table-column column-width="proportional-column-width(1)"/>
            <fo:table-body>
              <xsl:call-template name="row"><xsl:with-param name="label">Tarif</xsl:with-param><xsl:with-param name="value" select="tarif"/></xsl:call-template>
              <xsl:call-template name="row"><xsl:with-param name="label">Cena</xsl:with-param><xsl:with-param name="value" select="cena"/></xsl:call-template>
            </fo:table-body>
          </fo:table>
          <fo:block text-align="justify" space-after="10mm">Poskytovatel poskytuje uživateli službu zabezpečené výměny zpráv ve sjednaném tarifu
            a uživatel za ni platí sjednanou cenu. Smlouva se uzavírá na dobu neurčitou a nabývá účinnosti dnem podpisu.</fo:block>
          <fo:table table-layout="fixed" width="100%">
            <fo:table-column column-width="proportional-column-width(1)"/>
            <fo:table-column column-width="proportional-column-width(1)"/>
            <fo:table-body>
              <fo:table-row>
                <fo:table-cell><fo:block font-weight="bold">Za poskytovatele</fo:block></fo:table-cell>
                <fo:table-cell><fo:block font-weight="bold">Za uživatele</fo:block></fo:table-cell>
              </fo:table-row>
              <fo:table-row>
                <fo:table-cell padding-top="4mm">
                  <fo:block><xsl:call-template name="value"><xsl:with-param name="value" select="podpisPoskytovatel"/></xsl:call-template></fo:block>
                </fo:table-cell>
                <fo:table-cell padding-top="4mm">
                  <xsl:if test="podpisImg">
                    <fo:block><fo:external-graphic src="url('{podpisImg}')" content-width="30mm" fox:alt-text="Podpis"/></fo:block>
                  </xsl:if>
                  <fo:block><xsl:value-of select="podpisDigit"/></fo:block>
                  <fo:block><xsl:call-template name="value"><xsl:with-param name="value" select="podpisUzivatelCN"/></xsl:call-template></fo:block>
                  <fo:block><xsl:value-of select="podpisUzivatelO"/></fo:block>
                  <fo:block><xsl:value-of select="podpisUzivatelSN"/></fo:block>
                </fo:table-cell>
              </fo:table-row>
            </fo:table-body>
          </fo:table>
          <fo:block space-before="10mm">Dne <xsl:call-template name="value"><xsl:with-param name="value" select="datum"/></xsl:call-template></fo:block>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>

  <xsl:template name="row">
    <xsl:param name="label"/>
    <xsl:param name="value"/>
    <fo:table-row>
      <fo:table-cell padding="1mm"><fo:block><xsl:value-of select="$label"/>:</fo:block></fo:table-cell>
      <fo:table-cell padding="1mm"><fo:block><xsl:call-template name="value"><xsl:with-param name="value" select="$value"/></xsl:call-template></fo:block></fo:table-cell>
    </fo:table-row>
  </xsl:template>

  <!-- the value, or a dotted line to fill in by hand -->
  <xsl:template name="value">
    <xsl:param name="value"/>
    <xsl:choose>
      <xsl:when test="string($value)"><xsl:value-of select="$value"/></xsl:when>
      <xsl:otherwise>..............................</xsl:otherwise>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
