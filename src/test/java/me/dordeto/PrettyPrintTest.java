/*
 * End-to-end tests for the PrettyPrint command line: each test writes a plain-text document into a
 * temporary folder, runs main on it and reads back the HTML page written beside it. The checks
 * look for expected fragments rather than comparing whole pages, so unrelated markup can change
 * without breaking them. The tests cover paragraphs, headers, inline styles, lists, tables, code
 * blocks and verbatim HTML, together with edge cases at their boundaries.
 */
package me.dordeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrettyPrintTest {

    /**
     * Gives each test a fresh folder, so every convert call overwrites the same doc.txt and
     * doc.txt.html only within one test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the document to doc.txt, converts it as the command line does and returns the page
     * that was written beside it, with each line's indentation dropped.
     */
    private String convert(String document) throws IOException {
        File file = new File(folder.getRoot(), "doc.txt");
        Files.writeString(file.toPath(), document);
        PrettyPrint.main(new String[] { file.getPath() });
        // Strips leading whitespace per line, so expected fragments ignore indentation. Because
        // the whitespace class also matches newlines, blank lines vanish too: "\n\n  <p>" becomes
        // "\n<p>". A tab after a tag, as in "<a class=\"default\">\ty", is not at a line start and
        // survives.
        return Files.readString(new File(file + ".html").toPath()).replaceAll("(?m)^\\s+", "");
    }

    /**
     * Substring check only; the whole page goes into the failure message.
     */
    private static void assertHas(String page, String... parts) {
        for (String part : parts)
            assertTrue("expected " + part + " in:\n" + page, page.contains(part));
    }

    @Test
    public void writesWholePageBesideTheDocument() throws IOException {
        String page = convert("Hello\n");
        assertHas(page, "<title>doc.txt</title>", "<style>\nspan.bold {",
                "<main>\n<p>\nHello\n</p>\n</main>");

        File other = folder.newFile("other.txt");
        // With two arguments main is expected to write no page at all.
        PrettyPrint.main(new String[] { other.getPath(), other.getPath() });
        assertFalse(new File(other + ".html").exists());
    }

    @Test
    public void paragraphs() throws IOException {
        // Plain lines are joined by br, while the trailing backslash after "two" removes both
        // itself and the break; <, & and quotes are escaped.
        String page = convert("one\ntwo \\\n<a & \"b\">\n");
        assertHas(page, "<p>\none<br>\ntwo\n&lt;a &amp; &quot;b&quot;&gt;\n</p>");
    }

    @Test
    public void headersTakeTheirDepthFromTabs() throws IOException {
        // Depth is tabs plus one: five tabs give h6, and six tabs exceed it, so the line stays
        // literal paragraph text.
        String page = convert("((One))\n\t((Two))\n\t\t\t\t\t((Six))\n\t\t\t\t\t\t((Seven))\n");
        assertHas(page, "<h1>One</h1>\n<h2>Two</h2>\n<h6>Six</h6>\n<p>\n((Seven))\n</p>");
    }

    @Test
    public void inlineStylesAnchorsAndLinks() throws IOException {
        // URL slashes come out as &#x2F; and bare parenthesised links open in a new tab, while
        // bracketed links to #top keep inline styles in their text.
        String page = convert("**b** //i// __u__ `a<b` {{top}} @@[to //top//](#top) @@( http://x.org )\n");
        assertHas(page, "<span class=\"bold\">b</span> <span class=\"italic\">i</span> "
                + "<span class=\"underlined\">u</span> <code class=\"inline\">a&lt;b</code> "
                + "<a name=\"top\"></a> <a href=\"#top\">to <span class=\"italic\">top</span></a> "
                + "<a href=\"http:&#x2F;&#x2F;x.org\" target=\"_blank\">http:&#x2F;&#x2F;x.org</a>");
    }

    @Test
    public void listsOfEveryKindNestedAndOverSeveralLines() throws IOException {
        // The indented "c" continues item b, so b becomes a paragraph with a br, and the indented
        // "1." items nest as a numbered list inside b.
        String page = convert("* a\n* b\n\tc\n\t1. d\n\t2. e\n\ni. f\n\nI. g\n\na. h\n\nA. k\n");
        assertHas(page, "<ul class=\"bullet\">\n<li>a</li>\n<li>\n<p>\nb<br>\nc\n</p>\n"
                + "<ul class=\"number\">\n<li>d</li>\n<li>e</li>\n</ul>\n</li>\n</ul>",
                "<ul class=\"lower-roman\">\n<li>f</li>", "<ul class=\"upper-roman\">\n<li>g</li>",
                "<ul class=\"lower-alpha\">\n<li>h</li>", "<ul class=\"upper-alpha\">\n<li>k</li>");
    }

    @Test
    public void tablesWithColumnAndRowSpans() throws IOException {
        // The full-width cell "d" gets colspan 2, and the inner "|----|" divides only the right
        // column, so "a" gets rowspan 2.
        String page = convert("+----+----+\n|d        |\n+----+----+\n|a   |b   |\n|    |----|\n|    |c   |\n+----+----+\n");
        assertHas(page, "<table cellspacing=\"0\"><tbody>\n<tr>\n<td colspan=\"2\">\n<p>\nd\n</p>\n</td>\n</tr>\n"
                + "<tr>\n<td rowspan=\"2\">\n<p>\na\n</p>\n</td>\n<td>\n<p>\nb\n</p>\n</td>\n</tr>\n<tr>\n<td",
                "<p>\nc\n</p>\n</td>\n</tr>\n</tbody></table>");
    }

    @Test
    public void codeBlocks() throws IOException {
        // Two leading tabs are removed, so "\t\t\ty" keeps one tab; "$ " marks a command, "$> "
        // lines group into one shell-response span and "> " into a comment span.
        String page = convert("``\n\t\tif <x>\n\t\t\ty\n\n\t\t$ ls -l\n\t\t$> a\n\t\t$> b\n\t\t> note\n``\n");
        assertHas(page, "width: 1em; }</style><code class=\"block\">\n<a class=\"default\">if &lt;x&gt;</a>\n"
                + "<a class=\"default\">\ty</a>\n<a class=\"default\"></a>\n<a class=\"shell\">ls -l</a>\n"
                + "<span class=\"shell-response\">\n<a> a</a>\n<a> b</a>\n</span>\n"
                + "<span class=\"comment\">\n<a> note</a>\n</span>\n</code></div>");
    }

    @Test
    public void verbatimHtml() throws IOException {
        assertHas(convert("\"\"\n<div class=\"x\">\n  <b>y</b>\n</div>\n\"\"\n"),
                "<main>\n<div class=\"x\">\n<b>y</b>\n</div>\n</main>");
    }

    @Test
    public void tablesKeepTheTextAroundThemAndEndRowSpans() throws IOException {
        assertHas(convert("Some text\n+------+\n|a     |\n+------+\nAfter\n"),
                "<main>\n<p>\nSome text\n</p>\n<table", "</table>\n<p>\nAfter\n</p>\n</main>");
        assertHas(convert("+----+----+\n|a   |b   |\n|    |----|\n|    |c   |\n+----+----+\n|d   |e   |\n+----+----+\n"),
                "<td rowspan=\"2\">\n<p>\na\n</p>",
                "<tr>\n<td>\n<p>\nd\n</p>\n</td>\n<td>\n<p>\ne\n</p>\n</td>\n</tr>\n</tbody>");
        // A bare "+" line is a border, while at 109 "+1" and "1 + 1" stay paragraph text.
        assertHas(convert("a\n+\n|b|\n+\n"), "<p>\na\n</p>\n<table", "<td>\n<p>\nb\n</p>");
        assertHas(convert("Hello\n+1 for that\n1 + 1 = 2\n"), "<p>\nHello<br>\n+1 for that<br>\n1 + 1 = 2\n</p>");
        // A "--" cell in the first row ends only its own column, so a, b and c span both rows and
        // "f" forms the second row alone.
        assertHas(convert("+--+--+--+--+\n|a |b |--|c |\n|d |e |f |g |\n+--+--+--+--+\n"),
                "<td rowspan=\"2\">\n<p>\na<br>\nd\n</p>", "<td rowspan=\"2\">\n<p>\nb<br>\ne\n</p>",
                "<td rowspan=\"2\">\n<p>\nc<br>\ng\n</p>", "<tr>\n<td>\n<p>\nf\n</p>\n</td>\n</tr>\n</tbody>");
    }

    @Test
    public void unfinishedLinksStayText() throws IOException {
        // Unclosed link markers stay literal, but inline styles after them still apply.
        assertHas(convert("write to me@@\n"), "<p>\nwrite to me@@\n</p>");
        assertHas(convert("see @@(http://example.org and **this**\n"),
                "<p>\nsee @@(http:&#x2F;&#x2F;example.org and <span class=\"bold\">this</span>\n</p>");
    }

    @Test
    public void codeBlocksWithBlankLinesAfterRunsEmptyOrBackToBack() throws IOException {
        assertHas(convert("``\n\t$ ls\n\t$> a.txt\n\n\t> note\n\n\tx\n``\n"),
                "<a class=\"shell\">ls</a>\n<span class=\"shell-response\">\n<a> a.txt</a>\n</span>\n"
                + "<a class=\"default\"></a>\n<span class=\"comment\">\n<a> note</a>\n</span>\n"
                + "<a class=\"default\"></a>\n<a class=\"default\">x</a>\n</code>");
        // "````" is an opening and closing fence together, giving an empty block; at 129 it closes
        // one block and opens another.
        assertHas(convert("````\n"), "width: 1em; }</style><code class=\"block\">\n</code></div>");
        assertHas(convert("``\none\n````\ntwo\n``\n"), "<a class=\"default\">one</a>\n</code></div>\n<div>",
                "<a class=\"default\">two</a>\n</code></div>\n</main>");
    }

    @Test
    public void listsAndHeadersAtTheEdgesOfTheirText() throws IOException {
        assertHas(convert("* item\n\t((Sub))\n* b\n"), "<li>\n<p>\nitem\n</p>\n<h2>Sub</h2>\n</li>\n<li>b</li>");
        // A list indented by one tab still starts at the top level of main.
        for (String marker : new String[] { "*", "1.", "i.", "I.", "a.", "A." })
            assertHas(convert("\t" + marker + " x\n\t" + marker + " y\n"), "<main>\n<ul", "<li>x</li>\n<li>y</li>\n</ul>\n</main>");
        assertHas(convert("\"\"<hr>\"\"((Title))\n"), "<hr>\n<h1>Title</h1>");
    }
}
