/*
 * Checks that plain-text conversion of parsed HTML puts each paragraph and list item on its own
 * line, follows link text with its address in angle brackets, and wraps long lines.
 */
package com.cz.cgm.clickboxserver.common.util;

import static org.assertj.core.api.Assertions.assertThat;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.Test;

class HtmlToPlainTextTest {

    @Test
    void blocksAndListItemsOnOwnLines() {
        String html = "<p>Dobrý den,</p><div><p>výsledky <a href=\"https://example.cz/v\">zde</a>.</p></div>"
                + "<ul><li>první</li><li>druhý</li></ul>" + "<p>" + "slovo ".repeat(30) + "</p>";
        String text = new HtmlToPlainText().getPlainText(Jsoup.parse(html));
        assertThat(text).startsWith("Dobrý den,\nvýsledky zde <https://example.cz/v>.\n * první\n * druhý\nslovo");
        // Thirty copies of "slovo " make a 180-character paragraph, so this holds only if the
        // converter breaks long text into lines of at most 80 characters.
        assertThat(text.split("\n")).allMatch(line -> line.length() <= 80);
    }
}
