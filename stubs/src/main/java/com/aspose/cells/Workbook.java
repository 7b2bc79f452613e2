// Stand-in for Aspose.Cells, handing the work on to Apache POI (the real library is not available here).
package com.aspose.cells;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** An .xlsx workbook through Apache POI. PDF output is the cells' text, sheet by sheet, through PDFBox. */
public class Workbook {
    private final XSSFWorkbook workbook;
    private final WorkbookSettings settings = new WorkbookSettings();

    public Workbook() {
        workbook = new XSSFWorkbook();
        workbook.createSheet("Sheet1");
    }

    /**
     * This stub reads the file only as .xlsx. Aspose.Cells instead detects the file's format, so
     * other spreadsheet formats that it opens are not read here.
     */
    public Workbook(String file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            workbook = new XSSFWorkbook(in);
        }
    }

    /**
     * This stub ignores the load options. Aspose.Cells uses them to load the file in the format
     * they name.
     */
    public Workbook(String file, LoadOptions options) throws IOException {
        this(file);
    }

    public WorksheetCollection getWorksheets() {
        return new WorksheetCollection(workbook);
    }

    public BuiltInDocumentPropertyCollection getBuiltInDocumentProperties() {
        return new BuiltInDocumentPropertyCollection(workbook);
    }

    public WorkbookSettings getSettings() {
        return settings;
    }

    /** Encryption type and key length are left to POI's agile encryption, applied when a password is set. */
    public void setEncryptionOptions(int encryptionType, int keyLength) {
    }

    /**
     * This stub always writes .xlsx, whatever the file's extension, while Aspose.Cells picks the
     * save format from the extension. With a password set, the package is encrypted with POI's
     * agile encryption.
     */
    public void save(String file) throws Exception {
        if (settings.password == null) {
            try (OutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
            return;
        }
        try (POIFSFileSystem fs = new POIFSFileSystem()) {
            Encryptor encryptor = new EncryptionInfo(EncryptionMode.agile).getEncryptor();
            encryptor.confirmPassword(settings.password);
            try (OutputStream out = encryptor.getDataStream(fs)) {
                workbook.write(out);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                fs.writeFilesystem(out);
            }
        }
    }

    public void save(String file, PdfSaveOptions options) throws IOException {
        DataFormatter formatter = new DataFormatter();
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        try (PDDocument document = new PDDocument()) {
            for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
                XSSFSheet sheet = workbook.getSheetAt(s);
                PDPage page = null;
                PDPageContentStream stream = null;
                float y = 0;
                for (int r = -1; r <= sheet.getLastRowNum(); r++) {
                    StringBuilder line = new StringBuilder();
                    if (r < 0) {
                        line.append(sheet.getSheetName());
                    } else if (sheet.getRow(r) != null) {
                        XSSFRow row = sheet.getRow(r);
                        for (int c = Math.max(0, row.getFirstCellNum()); c < row.getLastCellNum(); c++) {
                            line.append(row.getCell(c) == null ? "" : formatter.formatCellValue(row.getCell(c))).append("  ");
                        }
                    }
                    if (stream == null || y < 40) {
                        if (stream != null) {
                            stream.endText();
                            stream.close();
                        }
                        page = new PDPage();
                        document.addPage(page);
                        stream = new PDPageContentStream(document, page);
                        stream.beginText();
                        stream.setFont(font, 9);
                        y = page.getMediaBox().getHeight() - 40;
                        stream.newLineAtOffset(30, y);
                    }
                    stream.showText(line.toString().replaceAll("[^\\x20-\\x7E]", "?").trim());
                    stream.newLineAtOffset(0, -12);
                    y -= 12;
                }
                stream.endText();
                stream.close();
            }
            document.save(new File(file));
        }
    }
}
