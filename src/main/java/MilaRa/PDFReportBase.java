/*
 * Builds A4 PDF reports with PDFBox on Android. A subclass supplies getReportPdf, while this base
 * opens the document, loads two embedded Heebo fonts and keeps a page-wide write cursor.
 * setActivityContext must run before initializePDF, because the fonts are read from the context's
 * assets. The inner Table draws rows of text cells on the shared content stream, starting at the
 * shared yPostion. It moves to a new page through addNewPage when a row would cross the bottom
 * margin, and hands its cursor back with updateGlobalYPosition. Right-to-left reports mirror the x
 * origin and right-align every cell.
 */
package MilaRa;

import android.content.Context;
import android.content.res.AssetManager;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public abstract class PDFReportBase {
    public PDDocument pdfDocument;
    public PDPageContentStream pdfStream;
    
    /**
     * Gray level used to fill text, from 0 for black to 1 for white. It is set again on every new
     * content stream, because a new stream starts with the default black.
     */
    public float defaultFontColor = 0.27f;
    
    public PDFont fontRegular;
    public PDFont fontBold;
    public boolean isReportRTL;
    
    public Context context;
    /**
     * Shared write cursor in PDF points, measured from the lower-left corner. yPostion starts at
     * the page top minus the top margin and goes down as content is placed.
     */
    public float xPosition;
    public float yPostion;

    private float xPageMargin;
    private float yPageMargin;

    public abstract boolean getReportPdf();
    
    /**
     * Needs context to be set already. Creates the document with one A4 page and an open content
     * stream, which stays the drawing target until addNewPage replaces it. For RTL the x cursor
     * starts at the right margin: on A4, about 595 points wide, a margin of 20 puts it at about
     * 575.
     */
    public void initializePDF(float pageLeftRightMargin, float pageTopBottomMargin, boolean reportRTL) throws IOException{
        isReportRTL = reportRTL;
        pdfDocument = new PDDocument();
        PDPage page = new PDPage(PDRectangle.A4);
        pdfDocument.addPage(page);
        pdfStream = new PDPageContentStream(pdfDocument, page);

        String Slash = System.getProperty("file.separator");
        AssetManager assetManager = context.getAssets();
        InputStream assetFontRegular= assetManager.open("Fonts/Heebo-Regular.ttf");
        InputStream assetFontBold = assetManager.open("Fonts/Heebo-Bold.ttf");
        // Type0 fonts embed the TrueType data, so Unicode text such as Hebrew can be shown.
        fontRegular = PDType0Font.load(pdfDocument, assetFontRegular);
        fontBold = PDType0Font.load(pdfDocument, assetFontBold);

        xPageMargin = pageLeftRightMargin;
        yPageMargin = pageTopBottomMargin;
        yPostion = page.getMediaBox().getHeight() - yPageMargin;
        xPosition = xPageMargin;
        if (isReportRTL)xPosition = page.getMediaBox().getWidth() - xPageMargin;

        pdfStream.setNonStrokingColor(defaultFontColor);
        return;
    }

    /**
     * Closes the current stream first, because PDFBox needs each page stream closed before the
     * document is saved. Only yPostion is reset, so xPosition carries over to the new page.
     */
    public void addNewPage() throws IOException {
        pdfStream.close();

        PDPage page = new PDPage(PDRectangle.A4);
        pdfDocument.addPage(page);

        pdfStream = new PDPageContentStream(pdfDocument, page);
        yPostion = page.getMediaBox().getHeight() - yPageMargin;

        pdfStream.setNonStrokingColor(defaultFontColor);
    }

    /**
     * Only the first call takes effect. It also initializes the PDFBox resource loader, which
     * PDFBox on Android needs before it loads fonts.
     */
    public void setActivityContext(Context activityContext) {
        if (context==null) {
            // Set context and will only call once
            context = activityContext;
            PDFBoxResourceLoader.init(context);
        }
    }

    /**
     * Inner, non-static class, so each table reads and writes the enclosing report's stream,
     * bottom margin, RTL flag and yPostion.
     */
    public class Table {
        private float tableX;
        private float currentY;
        private final float width;
        private final float rowHeight;
        private final int[] columnWidths;
        private final float cellPadding = 3;
        private boolean drawCellGrid;

        /**
         * startX is the table's left edge, or its right edge in RTL, in which case width is
         * subtracted. currentY is copied from yPostion once here. Columns get equal integer
         * shares: width 500 over 3 columns gives 166 each and leaves 2 points unused. numColumns 0
         * throws ArithmeticException.
         */
        public Table(float startX, int width, float rowHeight, int numColumns) {
            this.tableX = startX;
            if (isReportRTL) this.tableX = this.tableX - width;

            this.width = width;
            this.rowHeight = rowHeight;
            this.currentY = yPostion;
            this.columnWidths = new int[numColumns];

            int Init = width / numColumns;
            for (int i = 0; i < numColumns; i++) {
                columnWidths[i] = Init;
            }
        }

        public void drawCellGrid(boolean grid) {
            this.drawCellGrid = grid;
        }

        /**
         * Fractions are cut off, so 120.7 becomes 120. The widths need not add up to the table
         * width.
         */
        public void setColumnWidths(float[] widths) {
            if (widths.length != columnWidths.length) {
                throw new IllegalArgumentException("Column widths must match column count.");
            }

            for (int i = 0; i < widths.length; i++) {
                columnWidths[i] = (int) widths[i];
            }
        }

        /**
         * Uses the configured rowHeight, not the font-raised one, and does not check the bottom
         * margin.
         */
        public void drawLine() throws IOException {
            // Set up the line width
            pdfStream.setLineWidth(0.1f);

            // Calculate the y-coordinate of the line
            float lineY = currentY - rowHeight / 3.0f;

            // Draw the horizontal line
            pdfStream.moveTo(tableX, lineY);
            pdfStream.lineTo(tableX + width, lineY);
            pdfStream.stroke();

            // Move the current Y position to account for the line
            currentY -= rowHeight / 3.0f;
        }

        public void writeRow(List<String> values, List<Boolean> isRightAligned, PDFont font, int fontSize) throws IOException {
            writeRow(values, isRightAligned, font, fontSize, true);
        }

        /**
         * values and isRightAligned are indexed by column. A missing or null value gives empty
         * text, and a missing flag gives left alignment. The row moves to a new page first if its
         * full wrapped height would cross the bottom margin.
         */
        public void writeRow(List<String> values, List<Boolean> isRightAligned, PDFont font, int fontSize, boolean showOverflow) throws IOException {
            float columnX = tableX;
            float textX;
            float textY;
            float rowHeight = this.rowHeight;
            int currentColumn;
            int currentColumnCount = 0;

            // Keeps the row at least one text line high. fontSize 12 needs 14.4 points, so a
            // rowHeight of 12 becomes 14.4, for this row only.
            if ((fontSize * 1.2f) > rowHeight)
                rowHeight = fontSize * 1.2f;

            // Height of the whole row: the tallest cell, wrapped lines included
            float totalRowHeight = wrappedRowHeight(values, font, fontSize, showOverflow, rowHeight);

            // The row's full height must fit above the bottom margin.
            if (currentY - totalRowHeight < yPageMargin) {
                addNewPage();
                currentY = yPostion;
            }

            pdfStream.setFont(font, fontSize);

            // In RTL the first value drawn belongs to the last column. columnX still starts at
            // tableX and grows, so the last column lands leftmost.
            if (isReportRTL) {
                currentColumn = columnWidths.length - 1;
            } else {
                currentColumn = 0;
            }

            while (currentColumnCount == 0) {
                String text;

                if (currentColumn < values.size()) {
                    text = values.get(currentColumn);
                } else {
                    text = "";
                }

                if (text == null) text = "";

                float columnWidth = columnWidths[currentColumn];
                // Glyph widths are in thousandths of the font size, so 2500 units at size 10 come
                // to 25 points.
                float textWidth = (font.getStringWidth(text) / 1000) * fontSize;

                boolean align;
                if (isRightAligned != null && currentColumn < isRightAligned.size() && isRightAligned.get(currentColumn)) {
                    align = true;
                } else {
                    align = false;
                }

                textX = columnX + cellPadding;
                // The baseline sits half a row plus 0.6 of the font size below currentY. With
                // currentY 700, rowHeight 20 and fontSize 10 it is 684.
                textY = currentY - rowHeight / 2.0f - (fontSize * 1.2f) / 2;

                if (align || isReportRTL) {
                    textX = columnX + columnWidth - textWidth - cellPadding;
                }

                pdfStream.beginText();
                // showText places glyphs left to right in string order, so RTL words are reversed
                // here before drawing. textWidth was measured on the text before it was reversed.
                text = reverseRTLSubstrings(text);

                // Wraps character by character, with no search for word breaks. The character that
                // reaches columnWidth2 stays on its line, so a line may be slightly wider than the
                // cell's inner width.
                if (showOverflow && textWidth > columnWidth - 2 * cellPadding) {
                    float columnWidth2 = columnWidth - 2 * cellPadding;
                    float currentLineWidth = 0;
                    int lineCount = 0;

                    pdfStream.setLeading(fontSize * 1.2f);
                    StringBuilder stringBuilder = new StringBuilder();

                    for (int i = 0; i < text.length(); i++) {
                        stringBuilder.append(text.charAt(i));
                        currentLineWidth = (font.getStringWidth(stringBuilder.toString()) / 1000) * fontSize;

                        if (currentLineWidth >= columnWidth2) {
                            if (align || isReportRTL)textX = columnX + columnWidth - currentLineWidth - cellPadding;
                            if (lineCount > 0) {
                                // After the first line, newLineAtOffset moves relative to the
                                // start of the previous line. So textY becomes a step of one line
                                // down, and textX becomes a relative offset rather than a page
                                // position.
                                textY = -fontSize * 1.2f;
                                if (align || isReportRTL) {
                                    textX = columnWidth2 - currentLineWidth + cellPadding;
                                } else {
                                    textX = 0;
                                }
                            }
                            pdfStream.newLineAtOffset(textX, textY);
                            pdfStream.showText(stringBuilder.toString());

                            lineCount++;
                            // Each full line is one line height, which wrappedRowHeight counted
                            // into totalRowHeight, so the grid and cursor below make room for it.
                            stringBuilder.setLength(0);
                        }
                    }

                    // Leftover characters that do not fill a line go on one more line below the
                    // last full line.
                    if (stringBuilder.length() > 0) {
                        currentLineWidth = (font.getStringWidth(stringBuilder.toString()) / 1000) * fontSize;

                        if (align || isReportRTL) {
                            textX = columnWidth2 - currentLineWidth;
                        } else {
                            textX = 0;
                        }

                        pdfStream.newLineAtOffset(textX, -fontSize * 1.2f);
                        pdfStream.showText(stringBuilder.toString());
                    }
                } else {
                    pdfStream.newLineAtOffset(textX, textY);
                    pdfStream.showText(text);
                }

                pdfStream.endText();

                // columnX moves left to right in both directions. The loop ends once every column
                // has been drawn.
                columnX += columnWidth;
                if (isReportRTL) {
                    currentColumn--;
                    if (currentColumn < 0) currentColumnCount = 1;
                } else {
                    currentColumn++;
                    if (currentColumn == columnWidths.length) currentColumnCount = 1;
                }
            }

            textX = tableX;
            currentColumnCount = 0;
            currentColumn = isReportRTL ? columnWidths.length - 1 : 0;

            // Each cell rectangle spans the whole wrapped row height, so all cells in a row share
            // their bottom edge. textX is reused here as the x cursor, starting at tableX.
            while (currentColumnCount == 0 && drawCellGrid) {
                float columnWidth = columnWidths[currentColumn];

                // set line
                pdfStream.setLineWidth(0.1f);

                // Draw the cell inner rectangle
                pdfStream.addRect(textX, currentY - totalRowHeight, columnWidth, totalRowHeight);
                pdfStream.stroke();

                textX += columnWidth;
                currentColumn += isReportRTL ? -1 : 1;

                if (currentColumn < 0 || currentColumn == columnWidths.length) currentColumnCount = 1;
            }

            currentY -= totalRowHeight;
        }

        /**
         * The row's height as drawn: rowHeight, plus one line height for each full line that the
         * tallest wrapped cell fills.
         */
        private float wrappedRowHeight(List<String> values, PDFont font, int fontSize, boolean showOverflow, float rowHeight) throws IOException {
            // Measures wrapping the same way writeRow draws it, so the two must change together.
            // Cells that fit, and all cells when showOverflow is false, keep the base height. With
            // rowHeight 14.4 and fontSize 12, a cell that fills two full lines gives 14.4 + 2 ×
            // 14.4 = 43.2.
            float tallest = rowHeight;
            for (int c = 0; c < columnWidths.length; c++) {
                String text = c < values.size() ? values.get(c) : "";
                if (text == null) text = "";
                float columnWidth2 = columnWidths[c] - 2 * cellPadding;
                if (!showOverflow || (font.getStringWidth(text) / 1000) * fontSize <= columnWidth2) continue;
                text = reverseRTLSubstrings(text);
                float cellHeight = rowHeight;
                StringBuilder line = new StringBuilder();
                for (int i = 0; i < text.length(); i++) {
                    line.append(text.charAt(i));
                    if ((font.getStringWidth(line.toString()) / 1000) * fontSize >= columnWidth2) {
                        cellHeight += fontSize * 1.2f;
                        line.setLength(0);
                    }
                }
                tallest = Math.max(tallest, cellHeight);
            }
            return tallest;
        }

        public float getCurrentY() {
            return currentY;
        }

        public void setCurrentY(float currentY) {
            this.currentY = currentY;
        }

        public float getRowHeight() {
            return rowHeight;
        }

        /**
         * Copies the table cursor back to yPostion so the next Table, which reads yPostion when it
         * is built, starts below this one. additionalY leaves an extra gap: currentY 400 with
         * additionalY 10 gives 390.
         */
        public void updateGlobalYPosition() {
            updateGlobalYPosition(0);
        }

        public void updateGlobalYPosition(float additionalY) {
            yPostion = currentY - additionalY;
        }

        /**
         * Skips one configured rowHeight without drawing anything or checking the bottom margin.
         */
        public void writeEmptyLine() {
            // Calculate the position for the empty line
            currentY = currentY - rowHeight;
        }

        /**
         * Returns the text unchanged unless some space-separated word has Hebrew or Arabic
         * letters. Otherwise the word order is reversed, and each RTL word also has its own
         * characters reversed, while other words keep theirs. So the words abc, a Hebrew word and
         * 42 come out as 42, then the Hebrew word backwards, then abc.
         */
        String reverseRTLSubstrings(String inputText) {
            StringBuilder resultText = new StringBuilder();
            StringBuilder tempGroup = new StringBuilder();
            String[] words = inputText.split(" ");

            boolean allLatin = true;
            boolean hasRTL = false;

            // Check if the text is purely Latin or contains RTL characters
            for (String word : words) {
                allLatin = allLatin && hasLatinOnly(word);
                hasRTL = hasRTL || hasRTL(word);
            }

            if (!hasRTL) return inputText;

            // Process each word from right to left
            for (int i = words.length - 1; i >= 0; i--) {
                String word = words[i];

                if (!hasRTL(word)) {
                    resultText.append(word).append(" ");
                } else {
                    tempGroup.append(word);
                    String reversedWord = tempGroup.reverse().toString();
                    resultText.append(reversedWord).append(" ");
                    tempGroup.setLength(0);
                }
            }

            return resultText.toString().trim();
        }

        /**
         * Returns true at the first character in the Hebrew or Arabic Unicode block. Empty text
         * gives false, and characters from other blocks, such as the Arabic presentation forms, do
         * not count.
         */
        boolean hasRTL(String inputText){
            int index = 0;
            boolean rtlDetected = false;

            // Check if the input text contains any RTL characters
            while (index < inputText.length()) {
                char currentChar = inputText.charAt(index);
                Character.UnicodeBlock charBlock = Character.UnicodeBlock.of(currentChar);

                // Check if the character is part of the Hebrew or Arabic block
                rtlDetected = (charBlock == Character.UnicodeBlock.HEBREW || charBlock == Character.UnicodeBlock.ARABIC);

                // If no RTL is found, continue the check
                if (rtlDetected) return rtlDetected;
                index++;
            }

            return rtlDetected;
        }

        /**
         * Returns true when every character is in Basic Latin, so empty text also gives true. The
         * loop stops at the first character outside that block.
         */
        boolean hasLatinOnly(String inputText) {
            int index = 0;
            boolean isLatin = true;

            // Check if the input text contains only Latin characters
            while (index < inputText.length() && isLatin) {
                char currentChar = inputText.charAt(index);
                Character.UnicodeBlock charBlock = Character.UnicodeBlock.of(currentChar);

                // Check if the character is part of the Basic Latin block
                isLatin = (charBlock == Character.UnicodeBlock.BASIC_LATIN);
                index++;
            }

            return isLatin;
        }
    }
}
