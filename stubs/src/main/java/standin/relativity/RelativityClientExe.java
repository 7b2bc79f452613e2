package standin.relativity;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Replacement for RelativityClient.exe, the outside loader program the Relativity overlay and upload
 * operations start. It takes the same positional arguments:
 * <pre>
 * import      URL USER PASSWORD MAPPING|none SETTINGS LOADFILE WORKSPACE FOLDER THREADS TIMEOUT RETRIES PATCH
 * imageImport URL USER PASSWORD none none OPTFILE WORKSPACE IDENTITY_FIELD THREADS TIMEOUT RETRIES STRIP_SUFFIX
 * </pre>
 * reads the settings JSON, mapping and load file (Concordance DAT with þ quotes and 0x14 separators,
 * CSV, or Opticon .opt), loads the records into the Relativity stand-in ({@link RelativityServer}) at
 * URL, and prints the progress, record-count and error lines the operations read. Installed under the
 * literal Windows path name in a PATH directory (see README).
 */
public class RelativityClientExe {

    public static void main(String[] args) {
        try {
            System.exit(run(args));
        } catch (Exception e) {
            System.out.println("fatal error: " + e.getMessage());
            System.exit(1);
        }
    }

    static int run(String[] args) throws Exception {
        if (args.length < 13 || !(args[0].equals("import") || args[0].equals("imageImport"))) {
            System.err.println("Usage: RelativityClient.exe import|imageImport URL USER PASSWORD MAPPING SETTINGS LOADFILE WORKSPACE FOLDER|FIELD THREADS TIMEOUT RETRIES FLAG");
            return 2;
        }
        Path loadfile = Paths.get(args[6]).toAbsolutePath();
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("workspace", Long.parseLong(args[7]));
        request.put("base", loadfile.getParent().toString());
        List<List<String>> rows;
        String endpoint;
        if (args[0].equals("import")) {
            JsonObject settings = JsonParser.parseString(Files.readString(Paths.get(args[5]), StandardCharsets.UTF_8)).getAsJsonObject();
            String text = Files.readString(loadfile, StandardCharsets.UTF_8).replace("\uFEFF", "");
            rows = text.indexOf('\u0014') >= 0 ? parse(text, '\u0014', '\u00FE') : parse(text, ',', '"');
            request.put("columns", rows.remove(0));
            request.put("folder", Long.parseLong(args[8]));
            request.put("overwriteMode", settings.has("OverwriteMode") ? settings.get("OverwriteMode").getAsString() : "Append");
            request.put("natives", settings.has("NativeCopyMode") && !settings.get("NativeCopyMode").getAsString().equalsIgnoreCase("DoNotImportNativeFiles"));
            request.put("textIsPath", settings.has("TextFieldIsFilePath") && settings.get("TextFieldIsFilePath").getAsString().equalsIgnoreCase("True"));
            request.put("mapping", args[4].equals("none") ? null
                    : JsonParser.parseString(Files.readString(Paths.get(args[4]), StandardCharsets.UTF_8)).getAsJsonObject().get("fieldList"));
            endpoint = "documents";
            System.out.println("Loadfile records count: " + rows.size());
        } else {
            rows = parse(Files.readString(loadfile, StandardCharsets.UTF_8).replace("\uFEFF", ""), ',', '\u0000');
            request.put("identityField", args[8]);
            request.put("strip", Boolean.parseBoolean(args[12]));
            endpoint = "images";
            System.out.println("Loadfile records count: " + rows.stream().filter(row -> row.size() > 3 && row.get(3).equalsIgnoreCase("Y")).count());
        }
        request.put("rows", rows);

        String url = args[1].replaceFirst("^(?i)https?", args[1].toLowerCase().startsWith("https") ? "https" : "http").replaceAll("/+$", "");
        System.out.println("Status - Created transfer client 'Direct' using a best-fit strategy.");
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/standin-loader/" + endpoint))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((args[2] + ":" + args[3]).getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(new Gson().toJson(request))).build(), HttpResponse.BodyHandlers.ofString());
        JsonObject answer = JsonParser.parseString(response.body()).getAsJsonObject();
        if (response.statusCode() != 200) {
            System.out.println("fatal error: " + (answer.has("Message") ? answer.get("Message").getAsString() : response.body()));
            return 1;
        }
        for (JsonElement column : answer.getAsJsonArray("notMapped")) {
            System.out.println("Source field [" + column.getAsString() + "] [NOT MAPPED]");
        }
        Map<Integer, String> errors = new LinkedHashMap<>();
        for (JsonElement error : answer.getAsJsonArray("errors")) {
            errors.put(error.getAsJsonObject().get("line").getAsInt(), error.getAsJsonObject().get("message").getAsString());
        }
        int done = 0;
        for (int line = 1; line <= rows.size(); line++) {
            if (errors.containsKey(line)) {
                System.out.println("error: line: " + line + " " + errors.get(line));
            }
            if (endpoint.equals("documents") || rows.get(line - 1).get(3).equalsIgnoreCase("Y")) {
                System.out.println("[Progress Info: " + ++done + " records processed]");
            }
        }
        System.out.println("Loaded " + answer.get("loaded").getAsInt() + " records, " + errors.size() + " errors");
        return 0;
    }

    /** Splits delimited text into rows of values; quote 0 means unquoted. A doubled quote is one quote. */
    static List<List<String>> parse(String text, char separator, char quote) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0 && c == quote) {
                if (quoted && i + 1 < text.length() && text.charAt(i + 1) == quote) {
                    value.append(c);
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (!quoted && c == separator) {
                row.add(value.toString());
                value.setLength(0);
            } else if (!quoted && (c == '\n' || c == '\r')) {
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
                row.add(value.toString());
                value.setLength(0);
                if (!(row.size() == 1 && row.get(0).isEmpty())) {
                    rows.add(row);
                }
                row = new ArrayList<>();
            } else {
                value.append(c);
            }
        }
        if (value.length() > 0 || !row.isEmpty()) {
            row.add(value.toString());
            rows.add(row);
        }
        return rows;
    }
}
