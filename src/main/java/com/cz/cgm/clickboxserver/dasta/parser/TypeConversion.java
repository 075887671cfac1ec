/*
 * Maps a report type label to a Czech display name by case-insensitive substring match, returning
 * a generic label for anything unmatched, including "Unknown".
 */
package com.cz.cgm.clickboxserver.dasta.parser;

public class TypeConversion {

  public static String convertToCZ(String type) {
    if (type.toUpperCase().contains("LABREQUEST")) {
      return "Laboratorní žádanka";
    } else if (type.toUpperCase().contains("LABRESULT")) {
      return "Laboratorní výsledky";
    } else if (type.toUpperCase().contains("MEDICALREPORT")) {
      return "Lékařská zpráva";
    } else if (type.toUpperCase().contains("TEXTREQUEST")) {
      return "Poukaz";
    } else {
      return "Zpráva";
    }
  }

}
