// Replacement for ConvertToNli.exe (an outside program, not served): `PurviewCsvToNli <csv> <folder> <name>` turns the
// items of a Purview export listed in its load file into a logical-image file <folder>/<name>, a zip holding each
// item's native under its path in the export (read back as evidence by the Nuix stand-in). It prints the lines the
// convertPurviewExport operation reads: "Progress" per row, "Warning" for a row naming no file, "ExportPath,<file>".
package standin.converttonli;

import au.com.bytecode.opencsv.CSVReader;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ConvertToNli {

    public static void main(String[] args) throws Exception {
        if (args.length != 4 || !args[0].equals("PurviewCsvToNli")) {
            System.err.println("Usage: ConvertToNli PurviewCsvToNli <csv> <folder> <name>");
            System.exit(1);
        }
        Path csv = Paths.get(args[1]);
        Path exportFolder = csv.toAbsolutePath().getParent();
        Path nli = Paths.get(args[2]).resolve(args[3]);
        Files.createDirectories(nli.getParent());
        // no escape character: the export's paths hold backslashes
        try (CSVReader reader = new CSVReader(Files.newBufferedReader(csv, StandardCharsets.UTF_8), ',', '"', '\0');
             ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(nli))) {
            String[] row = reader.readNext();
            int rowNumber = 1;
            while ((row = reader.readNext()) != null) {
                rowNumber++;
                // the item's native: the first value naming a file in the export
                Path item = null;
                for (String value : row) {
                    Path path = value.isBlank() ? null : exportFolder.resolve(value.replace('\\', '/')).normalize();
                    if (path != null && path.startsWith(exportFolder) && Files.isRegularFile(path)) {
                        item = path;
                        break;
                    }
                }
                if (item == null) {
                    System.out.println("Warning,row " + rowNumber + " names no file in the export");
                } else {
                    zip.putNextEntry(new ZipEntry(exportFolder.relativize(item).toString()));
                    Files.copy(item, (OutputStream) zip);
                    zip.closeEntry();
                }
                System.out.println("Progress," + rowNumber);
            }
        }
        System.out.println("ExportPath," + nli.toAbsolutePath());
    }
}
