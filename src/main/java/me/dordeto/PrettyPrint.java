/*
 * Converts a plain-text markup file, named by the single command-line argument, into an HTML page
 * written next to it with ".html" added to its name. main reads the file and two classpath
 * resources, then fills the title, style and body placeholders of the template. The body comes
 * from build, which scans the text once and passes each block it recognizes (verbatim HTML, code
 * block, header, table, list) to a handler that returns the index where scanning resumes; the text
 * between blocks becomes paragraphs. Table cells and multi-line list items feed their text back
 * into build, and buildInline handles emphasis, inline code, anchors and links within a line.
 */
package me.dordeto;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static. The methods share only the output StringBuilder they append to, the
 * NEWLINE constant, and the resume indices that handlers return to build.
 */
public class PrettyPrint {

    /**
     * Every split and join below uses this separator. main rejoins the input lines with it,
     * because readLine drops the original line endings, so the parsers match it whatever endings
     * the source file used.
     */
    private static final String NEWLINE = System.getProperty("line.separator");

    public static void main(String[] argv) {
        // Any other argument count ends the program silently and writes no file.
        if (argv.length != 1)
            return;
        File file = new File(argv[0]);

        StringBuilder builder = new StringBuilder();
        // Each line gets NEWLINE appended, so the text given to build ends with a separator unless
        // the file is empty.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null)
                builder.append(line).append(NEWLINE);
        } catch (Exception e) {
            // A read failure prints the stack trace and stops before anything is written.
            e.printStackTrace();
            return;
        }

        String template, css;
        try {
            // The path starts with '/', so Class.getResourceAsStream resolves it from the
            // classpath root rather than from this class's package.
            template = readResource("/template.html");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            css = readResource("/style.css");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // The stylesheet is trimmed and every line, the first included, gets three leading tabs.
        // This replace only finds the breaks because readResource joined the lines with NEWLINE.
        css = buildIndentation(3) + css.trim().replace(NEWLINE, NEWLINE + buildIndentation(3));
        // getName keeps only the last path component, and that name is escaped before it goes into
        // the title.
        template = template.replace("<%title%>", "<title>" + escapeHTML(file.getName()) + "</title>");
        template = template.replace("<%css%>", "<style>" + NEWLINE + css + NEWLINE + "\t\t</style>");

        StringBuilder output = new StringBuilder();
        // Body blocks start three tabs deep, the same depth as the CSS lines above.
        build(builder.toString(), output, 3);
        output.append(NEWLINE);
        template = template.replace("<%main%>", output.toString());

        // The output path is the input path plus ".html", e.g. notes.txt gives notes.txt.html.
        // FileWriter replaces any existing file of that name.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(new File(file + ".html")))) {
            writer.write(template);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * textStartIndex marks where pending paragraph text begins, and whitespaceText says whether
     * only blanks have been seen since then. When a block marker is found, pending text is first
     * flushed as a paragraph, then the block is emitted, and i is set to one before the block's
     * end so the loop's ++i resumes right after it. A marker without a closing partner produces no
     * block.
     */
    private static void build(String input, StringBuilder output, int indentLevel) {
        String indent = buildIndentation(indentLevel);

        int textStartIndex = 0;
        boolean whitespaceText = true;
        for (int i = 0; i < input.length(); ++i) {
            // Text between two "" pairs goes to verbatim trimmed, so blank lines at its edges
            // vanish.
            if (input.startsWith("\"\"", i)) {
                int end = input.indexOf("\"\"", i + 2);
                if (end != -1) {
                    if (!whitespaceText) {
                        buildParagraph(input.substring(textStartIndex, i).trim(), output, indentLevel);
                        whitespaceText = true;
                    }
                    verbatim(input.substring(i + 2, end).trim(), output, indentLevel);
                    textStartIndex = end + 2;
                    i = textStartIndex - 1;
                }
            } else if (input.startsWith("``", i)) {
                // Text between two `` pairs is passed untrimmed, because buildCodeBlock handles
                // leading and trailing blank lines and the tab indentation itself.
                int end = input.indexOf("``", i + 2);
                if (end != -1) {
                    if (!whitespaceText) {
                        buildParagraph(input.substring(textStartIndex, i).trim(), output, indentLevel);
                        whitespaceText = true;
                    }
                    buildCodeBlock(input.substring(i + 2, end), output, indentLevel);
                    textStartIndex = end + 2;
                    i = textStartIndex - 1;
                }
            } else if (input.startsWith("((", i)) {
                int end = input.indexOf("))", i + 2);
                int lineEnd = input.indexOf(NEWLINE, i);
                // The closing "))" must be on the same line. The last line of a list item's
                // trimmed text has no trailing newline, so there the line ends with the input.
                if (lineEnd == -1)
                    lineEnd = input.length();
                if (end != -1 && end < lineEnd) {
                    // The level is one plus the tabs or spaces right before the marker. For
                    // example, "((Intro))" at a line start gives h1 and two leading tabs give h3.
                    // Six or more leading blanks fail the check below and produce no header.
                    int headerLevel = getTabCount(input, i - 1) + 1;
                    if (headerLevel < 7) {
                        if (!whitespaceText) {
                            buildParagraph(input.substring(textStartIndex, i).trim(), output, indentLevel);
                            whitespaceText = true;
                        }
                        output.append(indent).append("<h").append(headerLevel).append(">");
                        buildInline(input.substring(i + 2, end).trim(), output);
                        output.append("</h").append(headerLevel).append(">").append(NEWLINE);

                        // Scanning resumes at the line end, so anything after the closing "))" on
                        // that line is not emitted.
                        textStartIndex = lineEnd;
                        i = textStartIndex - 1;
                    }
                }
            } else if (input.startsWith("+", i) && input.substring(i, findArrayEnd(input, i)).contains("|")) {
                // Only lines of cells ('|') make a table; a '+' line without them, such as "+1",
                // stays text.
                if (!whitespaceText) {
                    buildParagraph(input.substring(textStartIndex, i).trim(), output, indentLevel);
                    whitespaceText = true;
                }
                // handleArray returns the position of the line break after the table's last line,
                // or the input length.
                textStartIndex = handleArray(input, output, i, indentLevel);
                i = textStartIndex - 1;
            } else if (isBulletList(input, i) || isNumberedList(input, i)
                    || isLowerRomanList(input, i) || isUpperRomanList(input, i)
                    || isLowerAlphaList(input, i) || isUpperAlphaList(input, i)) {

                if (!whitespaceText) {
                    buildParagraph(input.substring(textStartIndex, i).trim(), output, indentLevel);
                    whitespaceText = true;
                }

                // handleList returns the position of the line break before the blank line that
                // ends the list, or the input length.
                textStartIndex = handleList(input, output, i, indentLevel);
                i = textStartIndex - 1;

            } else if (!Character.isWhitespace(input.charAt(i))) {

                // The first non-blank character starts paragraph text. After that, each further
                // non-blank character jumps to the end of its line, so once a paragraph has begun,
                // markers are checked only at the first non-blank character of each later line.
                if (whitespaceText)
                    whitespaceText = false;
                else {
                    int newline = input.indexOf(NEWLINE, i);
                    if (newline != -1)
                        i = newline - 1;
                }
            }
        }

        // Leftover text becomes a final paragraph if it holds anything but blanks; whitespace
        // alone is dropped.
        if (textStartIndex < input.length() - 1) {
            if (whitespaceText)
                return;
            buildParagraph(input.substring(textStartIndex, input.length()).trim(), output, indentLevel);
        }

    }

    /**
     * Parses a grid of '+' separator lines and '|' cell lines into rows, tracks row spans, then
     * emits an HTML table whose cell texts are rendered again through build. array holds one
     * StringBuilder per cell for each row, collecting the trimmed text of that cell's lines one
     * per line; rowspans holds the matching span counts. The block must start with a '+' line,
     * because cell lines append to the last row created.
     */
    private static int handleArray(String input, StringBuilder output, int i, int indentLevel) {
        int end = findArrayEnd(input, i);
        if (end == -1)
            return i + 1;
        // The block stops before the break after its last line, so the final element is the
        // closing '+' line.
        String[] lines = input.substring(i, end).split(NEWLINE);
        List<List<StringBuilder>> array = new ArrayList<>();
        List<List<Integer>> rowspans = new ArrayList<>();

        // Maps a column index to the row where a row span that is still open in that column began.
        Map<Integer, Integer> activespans = new HashMap<>();

        int maxColumns = 0;
        for (int l = 0; l < lines.length; ++l) {
            String line = lines[l].trim();
            // Every '+' line except the last starts a new row; the last one only closes the table.
            // Its dash-only segments close any open row span in their column.
            if (line.matches("\\+.*")) {
                if (l != lines.length - 1) {
                    // Splitting on '|' or "+--" leaves the text before the first separator in
                    // element 0, which is why columns count from 1 and map to cell j - 1.
                    String[] columns = line.split("(\\|)|(\\+\\-\\-)");
                    for (int j = 1; j < columns.length; ++j)
                        if (columns[j].matches("\\-+"))
                            activespans.remove(j - 1);

                    array.add(new ArrayList<>());
                    rowspans.add(new ArrayList<>());
                }
            } else {
                String[] columns = line.split("(\\|)|(\\+\\-\\-)");
                // Pads the current row to one cell per column of this line, each with span 1. For
                // example, "| a | b |" gives two cells, because split drops the trailing empty
                // string.
                while (array.get(array.size() - 1).size() < columns.length - 1) {
                    array.get(array.size() - 1).add(new StringBuilder());
                    rowspans.get(array.size() - 1).add(1);
                }

                boolean hasMultipleRowSpans = false;
                int skip = 0;
                for (int col = 1; col < columns.length; ++col) {
                    // A cell line with a dash-only column acts as a partial separator. Each column
                    // that is not dashes gets its span in the current row raised by one, and opens
                    // a span at this row unless one is already open. A new row is begun after the
                    // line.
                    if (!hasMultipleRowSpans && columns[col].trim().matches("[\\-]+")) {
                        for (int j = 1; j < columns.length; ++j) {
                            if (!columns[j].trim().matches("[\\-]+")) {
                                rowspans.get(array.size() - 1).set(j - 1, rowspans.get(array.size() - 1).get(j - 1) + 1);
                                if (!activespans.containsKey(j - 1))
                                    activespans.put(j - 1, array.size() - 1);
                            }
                        }
                        hasMultipleRowSpans = true;
                    } else {
                        // When a column is inside a row span opened on an earlier row, its text is
                        // appended to the cell of the row where the span started, and this row's
                        // placeholder is removed. skip counts those removals so later columns still
                        // land in the right position of the shortened row.
                        if (activespans.containsKey(col - 1) && activespans.get(col - 1) < array.size() - 1) {
                            array.get(activespans.get(col - 1)).get(col - 1).append(columns[col].trim()).append(NEWLINE);
                            array.get(array.size() - 1).remove(col - 1 - skip);
                            ++skip;
                        } else
                            array.get(array.size() - 1).get(col - 1 - skip).append(columns[col].trim()).append(NEWLINE);
                    }
                }
                // The widest line sets the table's column count, which the colspan calculation
                // below divides up.
                maxColumns = Math.max(maxColumns, columns.length - 1);

                if (hasMultipleRowSpans) {
                    array.add(new ArrayList<>());
                    rowspans.add(new ArrayList<>());
                }
            }
        }

        // The table sits at indentLevel, rows one tab deeper and cells two deeper. Cell content
        // goes three deeper through the recursive build.
        String indent1 = buildIndentation(indentLevel);
        String indent2 = indent1 + '\t';
        String indent3 = indent2 + '\t';

        output.append(indent1).append("<table cellspacing=\"0\"><tbody>").append(NEWLINE);
        for (int rowIndex = 0; rowIndex < array.size(); ++rowIndex) {
            List<StringBuilder> row = array.get(rowIndex);
            // Rows with no cells are skipped, e.g. the row begun by a partial separator that is
            // directly followed by the closing '+' line.
            if (row.isEmpty())
                continue;
            // Cells share the columns that no row span from above holds evenly and the last cell
            // takes the remainder, e.g. 5 columns with 2 cells gives colspans 2 and 3. A row with
            // more cells than columns gets step 0.
            int remaining = maxColumns;
            // Counts each cell of an earlier row whose span still reaches this row. A cell with
            // span 3 two rows up gives 3 > 2, so it takes one column here.
            for (int above = 0; above < rowIndex; ++above)
                for (int span : rowspans.get(above))
                    if (span > rowIndex - above)
                        --remaining;
            int step = remaining / row.size();
            int[] colspans = new int[row.size()];
            for (int span = 0; span < colspans.length - 1; ++span) {
                colspans[span] = step;
                remaining -= step;
            }
            colspans[colspans.length - 1] = remaining;

            output.append(indent2).append("<tr>").append(NEWLINE);
            for (int col = 0; col < row.size(); ++col) {
                StringBuilder content = row.get(col);
                output.append(indent3).append("<td");
                if (colspans[col] > 1)
                    output.append(" colspan=\"").append(colspans[col]).append("\"");
                if (rowspans.get(rowIndex).get(col) > 1)
                    output.append(" rowspan=\"").append(rowspans.get(rowIndex).get(col)).append("\"");
                output.append(">").append(NEWLINE);
                // The cell text is parsed again as a full document, so a cell may hold lists,
                // headers or code.
                build(content.toString(), output, indentLevel + 3);
                output.append(indent3).append("</td>").append(NEWLINE);
            }
            output.append(indent2).append("</tr>").append(NEWLINE);
        }
        output.append(indent1).append("</tbody></table>").append(NEWLINE);
        return end;
    }

    /**
     * Moves from one line break to the next. Blanks after each break are skipped; a line whose
     * first non-blank character is '|' or '+' continues the table, while an empty line, the end of
     * input or any other character ends it. Returns the position of the break after the last table
     * line, or input.length() when the input ends inside the table.
     */
    private static int findArrayEnd(String input, int index) {
        while (index < input.length() && (index = input.indexOf(NEWLINE, index)) != -1) {
            int found = index;
            // Steps to the last character of the separator, so that the ++index below lands on the
            // next line's first character even with two-character separators.
            index += NEWLINE.length() - 1;
            // the table goes on only while the next line starts with '|' or '+'
            while (true) {
                if (++index >= input.length() || input.startsWith(NEWLINE, index))
                    return found;
                if (input.charAt(index) == '|' || input.charAt(index) == '+')
                    break;
                if (!Character.isWhitespace(input.charAt(index)))
                    return found;
            }
        }
        return input.length();
    }

    /**
     * tabs counts the tabs or spaces before the marker on its line. The regex removes exactly that
     * many tabs or spaces after each line break, so nested items keep their extra depth relative
     * to the first item. With tabs = 1, a line of two tabs then "* b" becomes one tab then "* b".
     */
    private static int handleList(String input, StringBuilder output, int i, int indentLevel) {
        int tabs = getTabCount(input, i - 1);
        int end = findListEnd(input, i);
        if (end == -1)
            return i + 1;
        String list = input.substring(i, end).replaceAll(NEWLINE + "[\t ]{" + tabs + "}", NEWLINE);

        // The type is chosen again from the first marker, and the order decides markers that fit
        // several types. For example, "i." and "v." go to lower roman, "b." to lower alpha, and
        // "I." to upper roman.
        if (isBulletList(list, 0))
            buildBulletList(list, output, indentLevel);
        else if (isNumberedList(list, 0))
            buildNumberedList(list, output, indentLevel);
        else if (isLowerRomanList(list, 0))
            buildLowerRomanList(list, output, indentLevel);
        else if (isUpperRomanList(list, 0))
            buildUpperRomanList(list, output, indentLevel);
        else if (isLowerAlphaList(list, 0))
            buildLowerAlphaList(list, output, indentLevel);
        else if (isUpperAlphaList(list, 0))
            buildUpperAlphaList(list, output, indentLevel);
        return end;
    }

    /**
     * Returns the position of the line break just before the first empty or whitespace-only line
     * after index, or input.length(). Any line with a non-blank character continues the list, even
     * without a marker, and then joins the previous item's text.
     */
    private static int findListEnd(String input, int index) {
        while (index < input.length() && (index = input.indexOf(NEWLINE, index)) != -1) {
            int found = index;
            index += NEWLINE.length() - 1;
            // a blank line ends the list
            do {
                if (++index >= input.length() || input.startsWith(NEWLINE, index))
                    return found;
            } while (Character.isWhitespace(input.charAt(index)));
        }
        return input.length();
    }

    private static void buildBulletList(String input, StringBuilder output, int indentLevel) {
        // Drops the first '*' and splits wherever a line starts with '*', so "* a" NEWLINE "* b"
        // gives " a" and " b". Nested items begin with a tab, so they stay inside their parent's
        // text.
        String[] list = input.substring(1).split(NEWLINE + "\\*");
        buildList("bullet", list, output, indentLevel);
    }

    private static void buildNumberedList(String input, StringBuilder output, int indentLevel) {
        // Drops everything through the first '.', then splits at each line that starts with digits
        // and '.', so "1. a" NEWLINE "2. b" gives " a" and " b". The numbers themselves are not
        // kept.
        String[] list = input.substring(input.indexOf('.') + 1).split(NEWLINE + "\\d+\\.");
        buildList("number", list, output, indentLevel);
    }

    private static void buildLowerRomanList(String input, StringBuilder output, int indentLevel) {
        // Uses the same scheme as buildNumberedList, with runs of these letters instead of digits.
        // Any run qualifies, whether or not it forms a real numeral.
        String[] list = input.substring(input.indexOf('.') + 1).split(NEWLINE + "[ivxlcdm]+\\.");
        buildList("lower-roman", list, output, indentLevel);
    }

    private static void buildUpperRomanList(String input, StringBuilder output, int indentLevel) {
        String[] list = input.substring(input.indexOf('.') + 1).split(NEWLINE + "[IVXLCDM]+\\.");
        buildList("upper-roman", list, output, indentLevel);
    }

    private static void buildLowerAlphaList(String input, StringBuilder output, int indentLevel) {
        String[] list = input.substring(input.indexOf('.') + 1).split(NEWLINE + "[a-z]+\\.");
        buildList("lower-alpha", list, output, indentLevel);
    }

    private static void buildUpperAlphaList(String input, StringBuilder output, int indentLevel) {
        String[] list = input.substring(input.indexOf('.') + 1).split(NEWLINE + "[A-Z]+\\.");
        buildList("upper-alpha", list, output, indentLevel);
    }

    /**
     * Every style is written as a ul whose class names the marker style; no numbers or letters are
     * produced here. A single-line item is rendered inline. An item spanning several lines, such
     * as one holding a nested list, is parsed again by build two levels deep, inside a li one
     * level deep.
     */
    private static void buildList(String listClass, String[] list, StringBuilder output, int indentLevel) {
        String rootindent = buildIndentation(indentLevel);
        String indent = rootindent + '\t';
        output.append(rootindent).append("<ul class=\"" + listClass + "\">").append(NEWLINE);
        for (String s : list) {
            if (s.split(NEWLINE, 2).length == 1) {
                output.append(indent).append("<li>");
                buildInline(s.trim(), output);
                output.append("</li>").append(NEWLINE);
            } else {
                output.append(indent).append("<li>").append(NEWLINE);
                build(s.trim(), output, indentLevel + 2);
                output.append(indent).append("</li>").append(NEWLINE);
            }
        }
        output.append(rootindent).append("</ul>").append(NEWLINE);
    }

    /**
     * Counts tabs and spaces walking backwards from i, stopping at any other character or before
     * index 0, so i = -1 gives 0.
     */
    private static int getTabCount(String input, int i) {
        final int start = i;
        while (i >= 0 && (input.charAt(i) == '\t' || input.charAt(i) == ' ')) {
            --i;
        }
        return start - i;
    }

    /**
     * True when a single '*', not '**', is preceded only by tabs back to a line start or the input
     * start. A space before it means no bullet, and a '**' bold run at a line start is left for
     * buildInline.
     */
    private static boolean isBulletList(String input, int i) {
        if (!input.startsWith("*", i) || input.startsWith("**", i))
            return false;
        while (--i >= 0 && input.charAt(i) == '\t') ;
        if (i < 0 || input.charAt(i) == '\r' || input.charAt(i) == '\n')
            return true;
        return false;
    }

    /**
     * Needs one or more digits followed by '.', with only tabs back to a line start. "12. x"
     * matches, but "12) x" and a space followed by "1." do not.
     */
    private static boolean isNumberedList(String input, int i) {
        final int start = i;
        while (i < input.length() && Character.isDigit(input.charAt(i))) {
            ++i;
        }
        if (i - start <= 0 || i >= input.length() || input.charAt(i) != '.')
            return false;
        i = start;
        while (--i >= 0 && input.charAt(i) == '\t') ;
        if (i < 0 || input.charAt(i) == '\r' || input.charAt(i) == '\n')
            return true;
        return false;
    }

    private static boolean isUpperRomanDigit(char c) {
        return c == 'I' || c == 'V' || c == 'X' || c == 'L' || c == 'C' || c == 'D' || c == 'M';
    }

    /**
     * Any run of the seven numeral letters followed by '.' counts, so "MIX." matches. The
     * line-start rule is the same as in the other list checks.
     */
    private static boolean isUpperRomanList(String input, int i) {
        final int start = i;
        while (i < input.length() && isUpperRomanDigit(input.charAt(i))) {
            ++i;
        }
        if (i - start <= 0 || i >= input.length() || input.charAt(i) != '.')
            return false;
        i = start;
        while (--i >= 0 && input.charAt(i) == '\t') ;
        if (i < 0 || input.charAt(i) == '\r' || input.charAt(i) == '\n')
            return true;
        return false;
    }

    private static boolean isLowerRomanDigit(char c) {
        return c == 'i' || c == 'v' || c == 'x' || c == 'l' || c == 'c' || c == 'd' || c == 'm';
    }

    private static boolean isLowerRomanList(String input, int i) {
        final int start = i;
        while (i < input.length() && isLowerRomanDigit(input.charAt(i))) {
            ++i;
        }
        if (i - start <= 0 || i >= input.length() || input.charAt(i) != '.')
            return false;
        i = start;
        while (--i >= 0 && input.charAt(i) == '\t') ;
        if (i < 0 || input.charAt(i) == '\r' || input.charAt(i) == '\n')
            return true;
        return false;
    }

    /**
     * Any run of lowercase letters followed by '.' at a line start qualifies, so a text line
     * starting with a word such as "etc." starts a list.
     */
    private static boolean isLowerAlphaList(String input, int i) {
        final int start = i;
        while (i < input.length() && input.charAt(i) >= 'a' && input.charAt(i) <= 'z') {
            ++i;
        }
        if (i - start <= 0 || i >= input.length() || input.charAt(i) != '.')
            return false;
        i = start;
        while (--i >= 0 && input.charAt(i) == '\t') ;
        if (i < 0 || input.charAt(i) == '\r' || input.charAt(i) == '\n')
            return true;
        return false;
    }

    private static boolean isUpperAlphaList(String input, int i) {
        final int start = i;
        while (i < input.length() && input.charAt(i) >= 'A' && input.charAt(i) <= 'Z') {
            ++i;
        }
        if (i - start <= 0 || i >= input.length() || input.charAt(i) != '.')
            return false;
        i = start;
        while (--i >= 0 && input.charAt(i) == '\t') ;
        if (i < 0 || input.charAt(i) == '\r' || input.charAt(i) == '\n')
            return true;
        return false;
    }

    /**
     * Handles markers within one line: __ underline, // italic, ** bold, ` code, {{name}} anchors
     * and @@ links. When a marker is found, the plain text before it is escaped and flushed. The
     * three emphasis kinds recurse on their content so they can nest, while code content is only
     * escaped. A marker without a closing partner stays as literal text and is escaped at the end.
     */
    private static void buildInline(String input, StringBuilder output) {
        int textStartIndex = 0;
        for (int i = 0; i < input.length(); ++i) {
            if (input.startsWith("__", i)) {
                int end = input.indexOf("__", i + 2);
                if (end != -1) {
                    output.append(escapeHTML(input.substring(textStartIndex, i))).append("<span class=\"underlined\">");
                    buildInline(input.substring(i + 2, end), output);
                    output.append("</span>");
                    textStartIndex = end + 2;
                    i = textStartIndex - 1;
                }
            } else if (input.startsWith("//", i)) {
                int end = input.indexOf("//", i + 2);
                if (end != -1) {
                    output.append(escapeHTML(input.substring(textStartIndex, i))).append("<span class=\"italic\">");
                    buildInline(input.substring(i + 2, end), output);
                    output.append("</span>");
                    textStartIndex = end + 2;
                    i = textStartIndex - 1;
                }
            } else if (input.startsWith("**", i)) {
                int end = input.indexOf("**", i + 2);
                if (end != -1) {
                    output.append(escapeHTML(input.substring(textStartIndex, i))).append("<span class=\"bold\">");
                    buildInline(input.substring(i + 2, end), output);
                    output.append("</span>");
                    textStartIndex = end + 2;
                    i = textStartIndex - 1;
                }
            } else if (input.startsWith("`", i)) {
                int end = input.indexOf("`", i + 1);
                if (end != -1) {
                    output.append(escapeHTML(input.substring(textStartIndex, i))).append("<code class=\"inline\">")
                            .append(escapeHTML(input.substring(i + 1, end))).append("</code>");
                    textStartIndex = end + 1;
                    i = textStartIndex - 1;
                }
            } else if (input.startsWith("{{", i)) {
                // The name is escaped like other text, so {{intro}} gives an anchor that a link to
                // #intro can target.
                int end = input.indexOf("}}", i + 1);
                if (end != -1) {
                    output.append(escapeHTML(input.substring(textStartIndex, i)));
                    output.append("<a name=\"").append(escapeHTML(input.substring(i + 2, end))).append("\"></a>");
                    textStartIndex = end + 2;
                    i = textStartIndex - 1;
                }
            } else if (input.startsWith("@@", i)) {
                // Link syntax is @@, optional blanks, an optional [label], optional blanks, then
                // (url), e.g. "@@[docs](#intro)" links to #intro with the label docs. If no '('
                // follows, no link is made and the characters stay as text.
                int tokenStart = skipSpace(input, i + 2);
                String label = null;
                if (tokenStart < input.length() && input.charAt(tokenStart) == '[') {
                    int endLabel = input.indexOf(']', tokenStart);
                    if (endLabel != -1) {
                        label = input.substring(tokenStart + 1, endLabel);
                        tokenStart = skipSpace(input, endLabel + 1);
                    }
                }
                if (tokenStart < input.length() && input.charAt(tokenStart) == '(') {
                    int end = input.indexOf(')', tokenStart + 1);
                    if (end != -1) {
                        String url = input.substring(tokenStart + 1, end).trim();
                        // Without a label, the url itself is shown as the link text.
                        if (label == null)
                            label = url;

                        output.append(escapeHTML(input.substring(textStartIndex, i))).append("<a href=\"").append(escapeHTML(url)).append("\"");
                        // Only targets that start with '#' open in the same tab; every other url
                        // gets target _blank.
                        if (!url.startsWith("#"))
                            output.append(" target=\"_blank\"");
                        output.append(">");
                        // The label is parsed again, so it may hold emphasis or code.
                        buildInline(label, output);
                        output.append("</a>");
                        textStartIndex = end + 1;
                        i = textStartIndex - 1;
                    }
                }
            }
        }

        if (textStartIndex < input.length()) {
            //escape the text
            output.append(escapeHTML(input.substring(textStartIndex, input.length())));

        }
    }

    /**
     * Each line is trimmed and written on its own output line inside one p, with br between lines;
     * the last line never gets one. A line ending in a backslash loses the backslash and gets no
     * br, so it runs on into the next line.
     */
    private static void buildParagraph(String input, StringBuilder output, int indentLevel) {
        String rootindent = buildIndentation(indentLevel);
        String indent = buildIndentation(indentLevel + 1);

        String[] split = input.split(NEWLINE);

        output.append(rootindent).append("<p>").append(NEWLINE);
        for (int i = 0; i < split.length; ++i) {
            String line = split[i].trim();
            output.append(indent);
            if (line.endsWith("\\")) {
                buildInline(line.substring(0, line.length() - 1).trim(), output);
            } else {
                buildInline(line, output);
                if (i != split.length - 1)
                    output.append("<br>");
            }
            output.append(NEWLINE);
        }
        output.append(rootindent).append("</p>").append(NEWLINE);
    }

    private static String buildIndentation(int indentLevel) {
        // Returns indentLevel tab characters; zero gives an empty string.
        StringBuilder indent = new StringBuilder(indentLevel);
        while (--indentLevel >= 0)
            indent.append("\t");
        return indent.toString();
    }

    /**
     * Returns the first index at or after i that is not whitespace, or input.length().
     */
    private static int skipSpace(String input, int i) {
        while (i < input.length() && Character.isWhitespace(input.charAt(i)))
            ++i;
        return i;
    }

    /**
     * Leading blank lines are dropped, and blank lines between code lines are kept as "". Trailing
     * blank lines are dropped, because blanks are only written when a later non-blank line
     * arrives. The smallest count of leading tabs over non-blank lines is cut from every line, so
     * lines with two and three tabs keep zero and one. Each line becomes an a element; '$' lines
     * become shell commands, and runs of '$>' or '>' lines are grouped into response or comment
     * spans.
     */
    private static void buildCodeBlock(String input, StringBuilder output, int indentLevel) {
        String rootindent = buildIndentation(indentLevel);
        String indent = buildIndentation(indentLevel + 1);
        String[] split = input.split(NEWLINE);
        List<String> lines = new ArrayList<>();

        boolean firstLines = true;
        int emptyLineCount = 0;
        int minIndent = -1;
        for (int l = 0; l < split.length; l++) {
            String line = split[l];
            if (line.trim().length() == 0) {
                if (!firstLines)
                    emptyLineCount++;
                continue;
            }
            firstLines = false;
            while (emptyLineCount > 0) {
                lines.add("");
                --emptyLineCount;
            }
            // Only leading tabs count toward minIndent, so a line indented with spaces counts as
            // 0.
            int i = -1;
            while (++i < line.length() && line.charAt(i) == '\t') ;
            if (i < minIndent || minIndent == -1)
                minIndent = i;
            lines.add(line);
        }
        // Number of digits in the line count, used as the width of the line-number gutter, e.g.
        // 120 lines gives 3em. An empty block counts as one line, as log10(0) is -Infinity.
        int width = (int) Math.log10(Math.max(1, lines.size())) + 1;
        output.append(rootindent).append("<div><style scoped>code a.default::before { width: ").append(width).append("em; }</style>")
                .append("<code class=\"block\">").append(NEWLINE);
        for (int i = 0; i < lines.size(); ++i) {
            // Cuts minIndent characters, which are always tabs, since every non-blank line has at
            // least that many leading tabs.
            String s = (lines.get(i).equals("") ? "" : lines.get(i).substring(minIndent));
            output.append(indent);
            // '$>' is tested before '$', because a response line also starts with '$'.
            if (s.startsWith("$>")) {
                output.append("<span class=\"shell-response\">").append(NEWLINE);
                // Gathers consecutive "$>" lines into one block. An empty line stops the run.
                while (i < lines.size() && (s = (lines.get(i).equals("") ? "" : lines.get(i).substring(minIndent))).startsWith("$>")) {
                    // The two-character prefix is dropped, but the rest of the line is not
                    // trimmed.
                    output.append(indent).append("\t").append("<a>").append(escapeHTML(s.substring(2))).append("</a>").append(NEWLINE);
                    ++i;
                }
                // Steps back over the line that ended the run, because the for loop's ++i moves
                // forward again.
                --i;
                output.append(indent).append("</span>");
            } else if (s.startsWith("$")) {
                // A single shell line loses its '$', and the rest is trimmed.
                output.append("<a class=\"shell\">").append(escapeHTML(s.substring(1).trim())).append("</a>");
            } else if (s.startsWith(">")) {
                output.append("<span class=\"comment\">").append(NEWLINE);
                // Consecutive '>' lines go into one comment span, each without its '>'.
                while (i < lines.size() && (s = (lines.get(i).equals("") ? "" : lines.get(i).substring(minIndent))).startsWith(">")) {
                    output.append(indent).append("\t").append("<a>").append(escapeHTML(s.substring(1))).append("</a>").append(NEWLINE);
                    ++i;
                }
                --i;
                output.append(indent).append("</span>");
            } else {
                output.append("<a class=\"default\">").append(escapeHTML(s)).append("</a>");
            }
            output.append(NEWLINE);
        }
        output.append(rootindent).append("</code></div>").append(NEWLINE);
    }

    /**
     * Each line is trimmed and reindented but not escaped, so HTML written inside the block
     * reaches the page as markup.
     */
    private static void verbatim(String input, StringBuilder output, int indentLevel) {
        String indent = buildIndentation(indentLevel);

        for (String s : input.split(NEWLINE))
            output.append(indent).append(s.trim()).append(NEWLINE);
    }

    /**
     * Returns the resource text with NEWLINE after every line, read through InputStreamReader with
     * the platform default charset. For a missing resource the stream is null and the reader
     * constructor throws; main catches that and ends the run.
     */
    private static String readResource(String path) throws IOException {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(PrettyPrint.class.getResourceAsStream(path)))) {
            String line;
            while ((line = reader.readLine()) != null)
                builder.append(line).append(NEWLINE);
        }
        return builder.toString();
    }

    /**
     * Replaces '&' first so the entities added by later replacements are not escaped again;
     * reordering would turn "<" into "&amp;lt;". The '/' replacement means every escaped href also
     * has its slashes encoded.
     */
    private static String escapeHTML(String input) {
        return input
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("\'", "&#x27;")
                .replace("/", "&#x2F;");
    }
}
