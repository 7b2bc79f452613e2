package standin.relativity;

import static standin.relativity.RelativityServer.array;
import static standin.relativity.RelativityServer.get;
import static standin.relativity.RelativityServer.string;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.relativity.RelativityServer.Artifact;
import standin.relativity.RelativityServer.Failure;

/**
 * Part of the Relativity stand-in: the server side of the RelativityClient.exe replacement. It loads
 * the records the loader read from a load file into a workspace (documents with their fields, natives,
 * extracted text; images on existing documents) and answers which lines failed.
 */
class Loader {

    /**
     * Request: workspace, folder (0 = root), overwriteMode (Append, Overlay, AppendOverlay), natives,
     * textIsPath, base (folder of the load file), mapping ([{loadfileColumn, workspaceColumn, identifier}]
     * or null), columns, rows. Without a mapping each column goes to the workspace field of its name
     * (TEXT to Extracted Text, NATIVE to File) and the first column is the identifier.
     */
    static Object documents(RelativityServer relativity, JsonObject r) throws Failure, IOException {
        Artifact workspace = relativity.artifact(RelativityServer.id(r, "workspace"), RelativityServer.WORKSPACE);
        long folder = RelativityServer.id(r, "folder");
        folder = folder == 0 ? workspace.number("root") : relativity.artifact(folder, RelativityServer.FOLDER).id;
        String mode = string(r, "overwriteMode");
        Path base = Paths.get(string(r, "base"));
        List<String> columns = new ArrayList<>();
        array(r, "columns").forEach(c -> columns.add(c.getAsString()));
        String identifierField = relativity.identifierField(workspace.id);

        // Column index to workspace field; the identifier column.
        Map<Integer, String> fields = new LinkedHashMap<>();
        int identifier = -1;
        List<String> notMapped = new ArrayList<>();
        JsonElement mapping = get(r, "mapping");
        for (int i = 0; i < columns.size(); i++) {
            String column = columns.get(i);
            String target = null;
            boolean isIdentifier = false;
            if (mapping != null && mapping.isJsonArray()) {
                for (JsonElement entry : mapping.getAsJsonArray()) {
                    JsonObject map = entry.getAsJsonObject();
                    if (column.equalsIgnoreCase(string(map, "loadfileColumn"))) {
                        target = string(map, "workspaceColumn");
                        isIdentifier = get(map, "identifier") != null && get(map, "identifier").getAsBoolean();
                    }
                }
            } else {
                target = column.equalsIgnoreCase("TEXT") ? "Extracted Text" : column.equalsIgnoreCase("NATIVE") ? "File" : column;
                isIdentifier = i == 0;
            }
            Artifact field = target == null ? null : relativity.find(RelativityServer.FIELD, workspace.id, target);
            if (isIdentifier || (field != null && field.name.equals(identifierField))) {
                identifier = i;
            } else if (field != null || "File".equalsIgnoreCase(target)) {
                fields.put(i, field == null ? "File" : field.name);
            } else {
                notMapped.add(column);
            }
        }
        if (identifier < 0) {
            throw new Failure(400, "No load file column is mapped to the identifier field " + identifierField);
        }

        List<Object> errors = new ArrayList<>();
        int loaded = 0;
        JsonArray rows = array(r, "rows");
        for (int line = 1; line <= rows.size(); line++) {
            JsonArray row = rows.get(line - 1).getAsJsonArray();
            try {
                String controlNumber = row.get(identifier).getAsString().trim();
                if (controlNumber.isEmpty()) {
                    throw new Failure(400, "The identifier is empty");
                }
                Artifact document = relativity.find(RelativityServer.DOCUMENT, workspace.id, controlNumber);
                if (document != null && mode.equalsIgnoreCase("Append")) {
                    throw new Failure(400, "The document " + controlNumber + " already exists");
                } else if (document == null && mode.equalsIgnoreCase("Overlay")) {
                    throw new Failure(400, "The document " + controlNumber + " does not exist");
                }
                // Read every value first, so that a failing line leaves nothing behind.
                Map<String, Object> values = new LinkedHashMap<>();
                for (Map.Entry<Integer, String> field : fields.entrySet()) {
                    String value = field.getKey() < row.size() ? row.get(field.getKey()).getAsString() : "";
                    if (field.getValue().equals("File")) {
                        if (r.get("natives").getAsBoolean() && !value.isEmpty()) {
                            values.put("File", file(base, value));
                        }
                    } else if (field.getValue().equals("Extracted Text") && r.get("textIsPath").getAsBoolean() && !value.isEmpty()) {
                        values.put("Extracted Text", Files.readString(file(base, value), StandardCharsets.UTF_8));
                    } else {
                        values.put(field.getValue(), value);
                    }
                }
                if (document == null) {
                    document = relativity.add(RelativityServer.DOCUMENT, workspace.id, controlNumber);
                    document.props.put("Folder", folder);
                }
                for (Map.Entry<String, Object> value : values.entrySet()) {
                    Object stored = value.getValue() instanceof Path
                            ? RelativityServer.copyInto((Path) value.getValue(), relativity.files(workspace.id, controlNumber)).toString() : value.getValue();
                    document.props.put(value.getKey(), stored);
                }
                loaded++;
            } catch (Failure | IOException e) {
                errors.add(Map.of("line", line, "message", e.getMessage()));
            }
        }
        return Map.of("loaded", loaded, "errors", errors, "notMapped", notMapped);
    }

    /**
     * Request: workspace, identityField (a field name or artifact id), strip (strip the page suffix
     * from the first page's key), base, rows of an Opticon file ([key, volume, path, break]). Each
     * document's pages go onto the existing document whose identity field holds the key.
     */
    static Object images(RelativityServer relativity, JsonObject r) throws Failure, IOException {
        Artifact workspace = relativity.artifact(RelativityServer.id(r, "workspace"), RelativityServer.WORKSPACE);
        String identity = string(r, "identityField");
        Artifact field = identity.matches("\\d+") ? relativity.artifact(Long.parseLong(identity), RelativityServer.FIELD)
                : relativity.find(RelativityServer.FIELD, workspace.id, identity);
        if (field == null || field.workspace != workspace.id) {
            throw new Failure(400, "The workspace has no field " + identity);
        }
        Path base = Paths.get(string(r, "base"));
        JsonArray rows = array(r, "rows");
        List<Object> errors = new ArrayList<>();
        int loaded = 0;
        for (int first = 0; first < rows.size(); ) {
            int end = first + 1;
            while (end < rows.size() && !rows.get(end).getAsJsonArray().get(3).getAsString().equalsIgnoreCase("Y")) {
                end++;
            }
            String key = rows.get(first).getAsJsonArray().get(0).getAsString();
            if (r.get("strip").getAsBoolean()) {
                key = key.replaceFirst("[_.]\\d+$", "");
            }
            String wanted = key;
            Artifact document = relativity.all(RelativityServer.DOCUMENT, workspace.id).stream()
                    .filter(d -> wanted.equals(Boolean.TRUE.equals(field.get("IsIdentifier")) ? d.name : d.get(field.name))).findFirst().orElse(null);
            try {
                if (document == null) {
                    throw new Failure(400, "No document has " + field.name + " " + key);
                }
                List<Path> pages = new ArrayList<>();
                for (int page = first; page < end; page++) {
                    pages.add(file(base, rows.get(page).getAsJsonArray().get(2).getAsString()));
                }
                List<String> stored = new ArrayList<>();
                for (Path page : pages) {
                    stored.add(RelativityServer.copyInto(page, relativity.files(workspace.id, document.name)).toString());
                }
                document.props.put("Images", stored);
                document.props.put("Has Images", "Yes");
                loaded++;
            } catch (Failure | IOException e) {
                errors.add(Map.of("line", first + 1, "message", e.getMessage()));
            }
            first = end;
        }
        return Map.of("loaded", loaded, "errors", errors, "notMapped", List.of());
    }

    /** A file named in a load file: absolute, or relative to the load file's folder; \ as separator. */
    static Path file(Path base, String name) throws Failure {
        Path path = base.resolve(name.replace('\\', '/'));
        if (!Files.isRegularFile(path)) {
            throw new Failure(400, "The file " + name + " does not exist");
        }
        return path;
    }
}
