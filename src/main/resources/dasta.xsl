<?xml version="1.0" encoding="UTF-8"?>
<!-- DASTA 3 / DASTA 4 file as an HTML fragment for the mail body (HtmlCreator.createHtmlBodyFromXsl).
     Elements are matched by local name, so DASTA 3 (no namespace) and DASTA 4 (ds_dasta/ds_ip) both work. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="no"/>

  <xsl:template match="/">
    <div>
      <xsl:apply-templates select="*[local-name()='dasta']/*[local-name()='is']"/>
      <xsl:apply-templates select="*[local-name()='dasta']/*[local-name()='pm']"/>
      <xsl:apply-templates select="*[local-name()='dasta']/*[local-name()='is']/*[local-name()='ip']"/>
    </div>
  </xsl:template>

  <xsl:template match="*[local-name()='is']">
    <h4>Odesílatel:</h4>
    <xsl:call-template name="institution"/>
  </xsl:template>

  <xsl:template match="*[local-name()='pm']">
    <h4>Příjemce:</h4>
    <xsl:call-template name="institution"/>
  </xsl:template>

  <!-- name, internal code, address and IČZ/IČP/IČO (attributes in is, elements in pm) -->
  <xsl:template name="institution">
    <xsl:variable name="a" select="*[local-name()='a']"/>
    <xsl:if test="$a/*[local-name()='jmeno']"><strong>Název: </strong><xsl:value-of select="$a/*[local-name()='jmeno']"/><br/></xsl:if>
    <xsl:if test="*[local-name()='as']/*[local-name()='vnitrni']"><strong>Kód: </strong><xsl:value-of select="*[local-name()='as']/*[local-name()='vnitrni']"/><br/></xsl:if>
    <xsl:if test="$a/*[local-name()='adr' or local-name()='mesto']">
      <strong>Adresa: </strong>
      <xsl:for-each select="$a/*[local-name()='adr' or local-name()='dop1' or local-name()='dop2' or local-name()='psc' or local-name()='mesto']">
        <xsl:if test="position() &gt; 1"><xsl:text>, </xsl:text></xsl:if>
        <xsl:value-of select="."/>
      </xsl:for-each>
      <br/>
    </xsl:if>
    <xsl:for-each select="@icz | *[local-name()='icz']"><strong>IČZ: </strong><xsl:value-of select="."/><br/></xsl:for-each>
    <xsl:for-each select="@icp | *[local-name()='icp']"><strong>IČP: </strong><xsl:value-of select="."/><br/></xsl:for-each>
    <xsl:for-each select="@ico | *[local-name()='ico']"><strong>IČO: </strong><xsl:value-of select="."/><br/></xsl:for-each>
  </xsl:template>

  <xsl:template match="*[local-name()='ip']">
    <h3>
      <xsl:choose>
        <xsl:when test="*[local-name()='v']">Laboratorní výsledky</xsl:when>
        <xsl:when test="*[local-name()='z']">Lékařská zpráva</xsl:when>
        <xsl:when test="*[local-name()='zon']">Poukaz</xsl:when>
        <xsl:when test="*[local-name()='lo']">Laboratorní žádanka</xsl:when>
        <xsl:otherwise>Zpráva</xsl:otherwise>
      </xsl:choose>
    </h3>
    <h4>Pacient:</h4>
    <strong>Jméno: </strong>
    <xsl:for-each select="*[local-name()='titul_pred' or local-name()='jmeno' or local-name()='prijmeni' or local-name()='titul_za']">
      <xsl:if test="position() &gt; 1"><xsl:text> </xsl:text></xsl:if>
      <xsl:value-of select="."/>
    </xsl:for-each>
    <br/>
    <xsl:for-each select="*[local-name()='dat_dn']">
      <strong>Datum narození: </strong>
      <xsl:choose>
        <xsl:when test="string-length(normalize-space(.)) = 10">
          <xsl:value-of select="concat(substring(normalize-space(.), 9, 2), '.', substring(normalize-space(.), 6, 2), '.', substring(normalize-space(.), 1, 4))"/>
        </xsl:when>
        <xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
      </xsl:choose>
      <br/>
    </xsl:for-each>
    <xsl:for-each select="*[local-name()='rodcis']"><strong>Rodné číslo: </strong><xsl:value-of select="."/><br/></xsl:for-each>
    <xsl:for-each select="*[local-name()='p']/@kodpoj"><strong>Pojišťovna: </strong><xsl:value-of select="."/><br/></xsl:for-each>
    <xsl:apply-templates select="*[local-name()='v' or local-name()='z' or local-name()='lo' or local-name()='zon']"/>
  </xsl:template>

  <!-- lab results: one row per result line -->
  <xsl:template match="*[local-name()='v']">
    <table border="1" cellpadding="3" style="border-collapse: collapse">
      <tr><th>Vyšetření</th><th>Hodnota</th><th>Jednotka</th><th>Poznámka</th></tr>
      <xsl:for-each select="*[local-name()='vr']">
        <tr>
          <td><xsl:value-of select="*[local-name()='nazev']"/></td>
          <td><xsl:value-of select="*[local-name()='hodnota']"/></td>
          <td><xsl:value-of select="*[local-name()='jednotka']"/></td>
          <td><xsl:value-of select="*[local-name()='text']"/></td>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>

  <!-- medical report, lab request, text request: title and text paragraphs -->
  <xsl:template match="*[local-name()='z' or local-name()='lo' or local-name()='zon']">
    <xsl:for-each select="*[local-name()='nazev']"><h4><xsl:value-of select="."/></h4></xsl:for-each>
    <xsl:for-each select="*[local-name()='text']"><p><xsl:value-of select="."/></p></xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
