/*
 * Walks the jsoup node tree once, appending on entering (head) and leaving (tail) each node into
 * one shared StringBuilder. A width counter holds the length of the current line for wrapping, and
 * append is the only writer apart from newLine.
 */
package com.cz.cgm.clickboxserver.common.util;

import java.util.Arrays;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

/**
 * Plain text of an HTML mail body: block elements start on a new line, list items are bulleted,
 * links are followed by their target and lines wrap at about 80 columns.
 */
public class HtmlToPlainText {

    private static final int MAX_WIDTH = 80;
    /**
     * These elements get a line break before and after them; li and br are handled separately.
     */
    private static final List<String> BLOCKS = Arrays.asList("p", "h1", "h2", "h3", "h4", "h5", "h6", "div", "tr", "dt", "dd");

    public String getPlainText(Element element) {
        StringBuilder text = new StringBuilder();
        NodeTraversor.traverse(new NodeVisitor() {
            private int width = 0;

            @Override
            public void head(Node node, int depth) {
                String name = node.nodeName();
                if (node instanceof TextNode) {
                    // At the start of a line, the leading whitespace of a text node is dropped so
                    // lines do not begin with blanks.
                    append(width == 0 ? ((TextNode) node).text().stripLeading() : ((TextNode) node).text());
                } else if (name.equals("li")) {
                    append("\n * ");
                } else if (BLOCKS.contains(name)) {
                    append("\n");
                } else if (name.equals("td") || name.equals("th")) {
                    append(" ");
                }
            }

            @Override
            public void tail(Node node, int depth) {
                String name = node.nodeName();
                if (name.equals("br") || BLOCKS.contains(name)) {
                    append("\n");
                } else if (name.equals("a") && !node.attr("href").isEmpty()) {
                    append(String.format(" <%s>", node.attr("href")));
                }
            }

            private void append(String part) {
                if (part.startsWith("\n")) {
                    // no empty lines from nested blocks
                    if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
                        newLine();
                    }
                    width = 0;
                    // The newline has been consumed, so "\n * " from li leaves " * " to be
                    // appended as text.
                    part = part.substring(1);
                }
                // Whitespace-only parts are skipped at line start or after a space, which
                // collapses runs of blanks. When width > 0 the builder is non-empty, so charAt is
                // in range.
                if (part.isBlank() && (width == 0 || text.charAt(text.length() - 1) == ' ')) {
                    return;
                }
                // Splitting after each space keeps the space on the preceding word, e.g. "ab cd"
                // gives "ab " and "cd".
                for (String word : part.split("(?<= )")) {
                    // The trimmed length is checked: at width 76, "word " reaches 80 and stays,
                    // while "words" reaches 81 and wraps. A word longer than 80 at line start is
                    // never broken.
                    if (width > 0 && width + word.trim().length() > MAX_WIDTH) {
                        newLine();
                        word = word.stripLeading();
                    }
                    text.append(word);
                    width += word.length();
                }
            }

            private void newLine() {
                // Trailing space is removed before the break. Both callers guarantee a non-empty
                // builder.
                if (text.charAt(text.length() - 1) == ' ') {
                    text.setLength(text.length() - 1);
                }
                text.append('\n');
                width = 0;
            }
        }, element);
        // The trim removes the break emitted before the first block and the breaks after the last
        // one.
        return text.toString().trim();
    }
}
