/*
 * Turns an uploaded document's bytes into plain text, choosing a reader from substrings of its
 * MIME type: PDF through PDFBox, Word and Excel through Apache POI, and text or CSV line by line.
 * For Word and Excel the stream is peeked one byte to choose between the old binary format and the
 * XML-based one. Word, Excel and text output end each paragraph, row or line with a newline.
 */
package com.android.quasatro.creator.plugins.gpt.core;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;

public abstract class DocumentTextExtractor {

    public static String extract(InputStream inputStream, String mimeType) throws IOException {
        // A null type becomes empty, which matches no branch and ends in the unsupported-type
        // IOException.
        if (mimeType == null) mimeType = "";

        // Checks run in this order and use contains, so the first match wins; e.g.
        // "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" fails the PDF and
        // Word tests and reaches Excel, while "text/csv" reaches the plain-text reader.
        if (mimeType.contains("pdf")) {
            return extractPdf(inputStream);
        } else if (mimeType.contains("msword") || mimeType.contains("officedocument.wordprocessingml")) {
            return extractWord(inputStream);
        } else if (mimeType.contains("spreadsheetml") || mimeType.contains("excel")) {
            return extractExcel(inputStream);
        } else if (mimeType.contains("plain") || mimeType.contains("csv")) {
            return extractPlainText(inputStream);
        } else {
            throw new IOException("Unsupported file type: " + mimeType);
        }
    }

    private static String extractPdf(InputStream input) throws IOException {
        // The loaded document is closed in finally so its resources are released even when text
        // stripping throws.
        PDDocument document = PDDocument.load(input);
        try {
            return new PDFTextStripper().getText(document);
        } finally {
            document.close();
        }
    }

    private static String extractWord(InputStream input) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Old binary documents (msword) start with the OLE2 signature byte, as old workbooks do.
        BufferedInputStream buffered = new BufferedInputStream(input);
        // Marking before reading one byte and resetting afterwards lets the parser below still
        // receive the full stream, signature byte included.
        buffered.mark(1);
        int firstByte = buffered.read();
        buffered.reset();
        if (firstByte == 0xD0) {
            WordExtractor extractor = new WordExtractor(buffered);
            // Each paragraph has field codes removed and any trailing run of CR/LF characters cut,
            // then gets exactly one "\n", so "Title\r\n" becomes "Title\n".
            for (String paragraph : extractor.getParagraphText())
                sb.append(WordExtractor.stripFields(paragraph).replaceAll("[\\r\\n]+$", "")).append("\n");
            extractor.close();
            return sb.toString();
        }
        // Any other first byte, including -1 for an empty stream, is handed to the XML-based
        // document parser.
        XWPFDocument document = new XWPFDocument(buffered);
        document.getParagraphs().forEach(paragraph -> appendParagraph(sb, paragraph));
        document.close();
        return sb.toString();
    }

    private static void appendParagraph(StringBuilder builder, XWPFParagraph paragraph) {
        builder.append(paragraph.getText());
        builder.append("\n");
    }

    private static String extractExcel(InputStream input) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Old binary workbooks start with the OLE2 signature byte; anything else is read as XLSX.
        BufferedInputStream buffered = new BufferedInputStream(input);
        // Same one-byte peek as in extractWord: the byte is inspected, then pushed back by reset
        // so the chosen workbook class parses from the start.
        buffered.mark(1);
        int firstByte = buffered.read();
        buffered.reset();
        Workbook workbook = firstByte == 0xD0 ? new HSSFWorkbook(buffered) : new XSSFWorkbook(buffered);
        for (Sheet sheet : workbook) {
            for (Row row : sheet) {
                // Every cell is followed by a tab and every row by a newline, so a row holding A
                // and B yields "A\tB\t\n"; sheets are joined with no separator.
                for (Cell cell : row) {
                    sb.append(cell.toString()).append("\t");
                }
                sb.append("\n");
            }
        }
        workbook.close();
        return sb.toString();
    }

    private static String extractPlainText(InputStream input) throws IOException {
        // Decodes with the platform default charset; readLine drops each line terminator and "\n"
        // is re-added, so "a\r\nb" becomes "a\nb\n".
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }
}
