/*
 * Builds human-readable reports of a workflow's operations from the public fields of each
 * operation, read by reflection. getWorkflowHtmlReport writes a standalone HTML page with one
 * table row per operation, and getOperationOptionsReport fills each row's options cell.
 * getOperationPrintableOptions returns the same settings as PrintableOption objects instead of
 * markup. Both apply the same chain of filters: modifiers, reserved names, getDisplay hooks,
 * missing translations, and null or empty values. Array and collection values are flattened
 * recursively, into nested ul lists by the HTML helpers and into nested Lists by the Text helpers,
 * and diffHtml embeds two finished reports in a page that compares them in the browser.
 */
package com.selmevik.workflow.core.execution.workflow;

import com.selmevik.automate.utils.ui.IconType;
import com.selmevik.automate.utils.ui.Icons;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.PrintableOption;
import com.selmevik.automate.utils.workflow.PrintableOptionStyle;
import com.selmevik.workflow.core.execution.operations.Operation;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class WorkflowRenderer {

    /**
     * Logs IllegalAccessException from reflective field reads and hook calls; the field is then
     * skipped and the rest of the operation still renders.
     */
    private static final transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(WorkflowRenderer.class);
    /**
     * Shared WorkflowText lookup for every label, column header, yes/no value and option name; an
     * option name whose translation is blank hides that option in both report kinds.
     */
    private static InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * Non-greedy, so "{a} and {b}" gives two matches instead of one spanning both braces; group 1
     * is the whole token including its braces.
     */
    private static Pattern parameterPattern = Pattern.compile("(\\{.*?})");

    /**
     * Returns "" for an empty array so callers drop the settings row; otherwise wraps the array
     * with Arrays.asList and shares the list logic.
     */
    public static String getCollectionRepresentation(Object[] c, String fieldName, int nestingLevel) {
        int size = c.length;
        if (size == 0) {
            return "";
        }
        return getIterableRepresentation(Arrays.asList(c), fieldName, nestingLevel);
    }

    /**
     * Turns a localized field label into the singular item name printed above a nested list. Two
     * full labels are matched first; otherwise a label with spaces is cut to its last word, e.g.
     * "Exclusion Names" -> "Names" -> "Name". Any word not in the switch, including one that is
     * already singular, gives "", which the HTML caller treats as "no header". name must not be
     * null; both callers check for null first.
     */
    public static String fieldNameToSingularItem(String name) {

        if (name.equals("Password List")) {
            return "Password";
        } else if (name.equals("Custom Metadata")) {
            return "Metadata";
        } else if (name.contains(" ")) {
            // lastIndexOf(' ') + 1 keeps only the text after the final space, so a trailing space
            // would leave "" and fall to the default case.
            name = name.substring(name.lastIndexOf(' ') + 1);
        }

        switch (name) {
            case "Searches":
                return "Search";
            case "Exclusions":
                return "Exclusion";
            case "Inclusions":
                return "Inclusion";
            case "Stages":
                return "Stage";
            case "Languages":
                return "Language";
            case "Sets":
                return "Set";
            case "Names":
                return "Name";
            case "Queries":
                return "Query";
            case "Views":
                return "View";
            default:
                return "";
        }
    }

    /**
     * Emits one li per element whose own rendering is non-empty. Nested arrays and collections
     * recurse at nestingLevel + 1 and end up as inner ul lists inside an li, booleans become the
     * localized yes/no, and anything else goes through encodeValueToHtml. A null element reaches
     * toString and throws NullPointerException.
     */
    public static String getIterableRepresentation(Collection collection, String fieldName, int nestingLevel) {
        StringBuilder fieldValueRepresentation = new StringBuilder();
        for (Object collectionValue : collection) {
            String value;
            if (collectionValue instanceof Object[]) {
                value = getCollectionRepresentation((Object[]) collectionValue, fieldName, nestingLevel + 1);
            } else if (collectionValue instanceof Collection) {
                value = getCollectionRepresentation((Collection) collectionValue, fieldName, nestingLevel + 1);
            } else if (collectionValue instanceof Boolean) {
                if ((Boolean) collectionValue) {
                    value = iu.getString("Options.Yes");
                } else {
                    value = iu.getString("Options.No");
                }
            } else {
                value = encodeValueToHtml(collectionValue.toString());
            }
            // Empty nested collections and empty strings render as "" and are dropped, so no blank
            // bullets appear; if every element drops, the method returns "" instead of an empty
            // ul.
            if (value.length() > 0) {
                fieldValueRepresentation.append("<li>").append(value).append("</li>\n");
            }
        }

        if (fieldValueRepresentation.length() > 0) {

            // The ul is added only after the loop, so all the collected li items share a single
            // list.
            fieldValueRepresentation = new StringBuilder("<ul>" + fieldValueRepresentation + "</ul>");

            // Top-level callers pass 0, so this header goes only on lists one level down, that is,
            // on each inner collection of a field value. Example: field "Search Names" holding
            // [["a","b"]] gives an outer ul whose only li contains "<span>Name:
            // </span>\n<ul><li>a</li>\n<li>b</li>\n</ul>".
            if ((fieldName != null) && (nestingLevel == 1)) {
                String singularFieldName = fieldNameToSingularItem(fieldName);
                if (singularFieldName.length() > 0) {
                    fieldValueRepresentation.insert(0, "<span>" + singularFieldName + ": </span>\n");
                }
            }
        }

        return fieldValueRepresentation.toString();
    }

    /**
     * Collection overload with the same rule: an empty collection gives "" and produces no list.
     */
    public static String getCollectionRepresentation(Collection c, String fieldName, int nestingLevel) {
        int size = c.size();
        if (size == 0) {
            return "";
        }
        return getIterableRepresentation(c, fieldName, nestingLevel);
    }

    /**
     * Returns a standalone page that runs the htmldiff script over two report strings and writes
     * the marked-up result into the output div. The ins and del rules in WORKFLOW_REPORT_STYLE
     * colour added and removed text.
     */
    public static String diffHtml(String originalHtml, String newHtml) {
        StringBuilder result = new StringBuilder();
        result.append("<html>\n");
        result.append("<head>\n");
        result.append("<title>Compare Workflows</title>\n");
        result.append("</head>\n");
        result.append(WORKFLOW_REPORT_STYLE);
        result.append("<body>\n");
        // The "---" placeholder stays visible until the script replaces innerHTML, so it remains
        // if the script fails.
        result.append("<div id=\"output\">---</div>\n");
        result.append("<script type=\"text/javascript\">");
        // The script comes first in the same script block, so htmldiff is already defined when the
        // call further down runs.
        result.append(SCRIPT_COMPARE_HTML);
        result.append("let originalHTML = `\n");
        // Escapes the report for a JavaScript backtick template literal. The backslash is doubled
        // first so that the backslashes added for ` and $ are not doubled again; an escaped
        // backtick keeps the literal from closing early, and an escaped $ stops ${...} from being
        // evaluated. Example: C:\x `y` ${z} becomes C:\\x \`y\` \${z}.
        result.append(originalHtml.replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$")).append("`;\n");
        result.append("let newHTML = `\n");
        result.append(newHtml.replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$")).append("`;\n");
        result.append("let output = htmldiff(originalHTML, newHTML);\n");
        result.append("document.getElementById(\"output\").innerHTML = output;\n");
        result.append("</script>\n");
        result.append("</body>\n");
        result.append("</html>\n");
        return result.toString();
    }

    /**
     * Non-verbose report: getDisplay hooks are honoured and null or empty values are left out.
     */
    public static String getWorkflowHtmlReport(Workflow workflow, long defaultLastModifiedEpoch) {
        return getWorkflowHtmlReport(workflow, defaultLastModifiedEpoch, false);
    }

    /**
     * Writes a header with the logo, the escaped workflow name, the execution mode and the
     * last-modified date, then a table with one row per operation. verbose is passed on unchanged
     * to every options cell.
     */
    public static String getWorkflowHtmlReport(Workflow workflow, long defaultLastModifiedEpoch, boolean verbose) {
        // The workflow's own epoch wins; the argument is used only when workflow.lastModifiedEpoch
        // is null.
        long lastModifiedEpoch = defaultLastModifiedEpoch;
        if (workflow.lastModifiedEpoch != null) {
            lastModifiedEpoch = workflow.lastModifiedEpoch;
        }

        // The epoch is read as a UTC instant, and FormattingUtils turns it into the display
        // string. The execution mode label is looked up under "ExecutionMode." plus
        // getExecutionMode(). The operations table is left open here so the rows below can be
        // appended.
        StringBuilder result = new StringBuilder("<html>\n<head>\n" +
                "<title>" + encodeValueToHtml(workflow.name) + "</title>\n</head>\n" +
                 WORKFLOW_REPORT_STYLE +
                "<body>\n" +
                "<table class=\"title\"><tr><td class=\"logo\">\n" +
                "<img class=\"logo\" src=\"data:image/svg+xml;base64," +
                Icons.getInstance().getImageBase64(IconType.SELMEVIK_WORKFLOW_LOGO) + "\" />\n" +
                "</td><td><h1>" + encodeValueToHtml(workflow.name) + "</h1></td></tr></table>" +
                "<h2>" + iu.getString("General.Settings") + "</h2>\n" +
                "<div>" + iu.getString("General.ExecutionMode") + ": " +
                iu.getString("ExecutionMode." + workflow.getExecutionMode()) + "</div>\n" +
                "<div>" + iu.getString("Options.LastModifiedDate") + ": " +
                FormattingUtils.dateTimeToLocalString(new DateTime(lastModifiedEpoch, DateTimeZone.UTC)) +
                "</div>\n" +
                "<h2>" + iu.getString("General.Operations") + "</h2>\n" +
                "<table class=\"operations\">\n");

        result.append("   <tr>\n");
        result.append("       <th class=\"index\">").append(iu.getString("WorkflowExecution.Status.HashTagColumn")).append("</th>").append("\n");
        result.append("       <th class=\"operation\">").append(iu.getString("WorkflowExecution.Status.OperationColumn")).append("</th>").append("\n");
        result.append("       <th class=\"options\">").append(iu.getString("WorkflowExecution.Status.OptionsColumn")).append("</th>").append("\n");
        result.append("   </tr>");

        // Row numbers start at 1 and also count disabled operations, so a number matches the
        // operation's position in workflow.operations. A null list gives a table with only the
        // header row.
        int operationId = 0;
        if (workflow.operations != null) {
            for (Operation operation : workflow.operations) {
                operationId++;
                String tdClass = "";
                if (operation.disabled) {
                    tdClass = " class=\"operation-disabled\"";
                }
                // Because this runs after the disabled check, an operation that is both disabled
                // and soft-fail gets only the soft-fail row class.
                if (Boolean.TRUE.equals(operation.softFail)) {
                    tdClass = " class=\"operation-softFail\"";
                }
                result.append("   <tr").append(tdClass).append(">").append("\n");
                result.append("       <td>").append(operationId).append("</td>").append("\n");
                
                // The icon is inlined as a base64 SVG data URI, so the page does not point to any
                // separate image file.
                String svgImage = Icons.getInstance().getImageBase64(operation.getIconType());
                result.append("       <td><table class=\"operation-name\"><tr>"+
                        "<td class=\"operation-icon\"><img class=\"operation-icon\""+
                        " src=\"data:image/svg+xml;base64,"+svgImage+"\" /></td>"+
                        "<td>").append(operation.getName()).append("</td></tr></table></td>").
                        append("\n");
                
                result.append("       <td>").append(getOperationOptionsReport(operation, verbose)).append("</td>").append("\n");
                result.append("   </tr>\n");
            }
        }
        result.append("</table>\n");
        result.append("</body>\n");
        result.append("</html>");
        return result.toString();
    }

    /**
     * Escapes HTML4 special characters, then either wraps multi-line text in pre to keep its line
     * breaks or marks each {...} token with the parameter class. Multi-line text never gets the
     * token highlighting. Example: "Case {name}" becomes "Case <span
     * class=\"parameter\">{name}</span>". Escaping runs first, so a < or & in a value cannot form
     * markup, while the braces, which escapeHtml4 leaves alone, still match the pattern.
     */
    private static String encodeValueToHtml(String optionValue) {
        String result = StringEscapeUtils.escapeHtml4(optionValue);
        if (result.contains("\n")) {
            result = "<pre>" + result + "</pre>";
        } else {
            Matcher matcher = parameterPattern.matcher(result);
            result = matcher.replaceAll("<span class=\"parameter\">$1</span>");
        }
        return result;
    }

    /**
     * Text counterpart: returns null instead of "" for an empty array, and the caller then drops
     * the option.
     */
    public static Object getCollectionRepresentationText(Object[] c, String fieldName, int nestingLevel, List<Object> fieldValuePrintableOption) {
        int size = c.length;
        if (size == 0) {
            return null;
        }
        return getIterableRepresentationText(Arrays.asList(c), fieldName, nestingLevel, fieldValuePrintableOption);
    }

    /**
     * Collection overload; an empty collection gives null and the option is dropped.
     */
    public static Object getCollectionRepresentationText(Collection c, String fieldName, int nestingLevel, List<Object> fieldValuePrintableOption) {
        int size = c.size();
        if (size == 0) {
            return null;
        }
        return getIterableRepresentationText(c, fieldName, nestingLevel, fieldValuePrintableOption);
    }

    /**
     * Adds entries to the caller's accumulator fieldValuePrintableOption and returns that same
     * list, or null if it is still empty. The plain values at this level are collected in
     * singularItem. Nested arrays and collections recurse with the same accumulator, so their
     * entries are stored before this level's own entry. Their return value is a List, not a
     * String, so the check below ignores it.
     */
    public static Object getIterableRepresentationText(Collection collection, String fieldName, int nestingLevel, List<Object> fieldValuePrintableOption) {
        List<String> singularItem = new ArrayList<>();
        for (Object collectionValue : collection) {
            Object value;
            if (collectionValue instanceof Object[]) {
                value = getCollectionRepresentationText((Object[]) collectionValue, fieldName, nestingLevel + 1, fieldValuePrintableOption);
            } else if (collectionValue instanceof Collection) {
                value = getCollectionRepresentationText((Collection) collectionValue, fieldName, nestingLevel + 1, fieldValuePrintableOption);
            } else if (collectionValue instanceof Boolean) {
                if ((Boolean) collectionValue) {
                    value = iu.getString("Options.Yes");
                } else {
                    value = iu.getString("Options.No");
                }
            } else {
                value = collectionValue.toString();
            }
            // Only strings are kept, because nested results are already in the accumulator and
            // adding them here would store them twice.
            if (value instanceof String && value.toString().length() > 0) {
                singularItem.add(value.toString());
            }
        }

        if (singularItem.size() > 0) {
            // At level 1 the entry is [singularName, items], and singularName may be "" here,
            // while the HTML variant leaves the header out. Example: [["a","b"],"c"] for "Search
            // Names" at level 0 gives [["Name",["a","b"]],["c"]].
            if ((fieldName != null) && (nestingLevel == 1)) {
                String singularFieldName = fieldNameToSingularItem(fieldName);
                List<Object> header = new ArrayList<>();
                header.add(singularFieldName);
                header.add(singularItem);
                fieldValuePrintableOption.add(header);
            } else {
                fieldValuePrintableOption.add(singularItem);
            }
        }

        // Because the accumulator is shared, a level with no plain items of its own still returns
        // non-null once a deeper level has added entries.
        if (fieldValuePrintableOption.size() > 0) {
            return fieldValuePrintableOption;
        } else {
            return null;
        }
    }

    /**
     * Returns the flag options first, as entries with no label, then one option for each shown
     * public field, in getFields order. The filters match the HTML report except that the softFail
     * field is also skipped, and values stay as strings or nested lists instead of markup.
     */
    public static List<PrintableOption> getOperationPrintableOptions(Operation operation, boolean verbose) {
        List<PrintableOption> options = new ArrayList<>();
        Map<String, Method> methods = new HashMap<>();

        // Keyed by name only, so overloads with the same name collapse to whichever one getMethods
        // lists last.
        for (Method method : operation.getClass().getMethods()) {
            methods.put(method.getName(), method);
        }

        if (operation.disabled) {
            options.add(new PrintableOption(null, null, "Disabled"));
        }
        if (Boolean.TRUE.equals(operation.softFail)) {
            options.add(new PrintableOption(null, null, "Soft Fail"));
        }
        if (operation.skippable) {
            options.add(new PrintableOption(null, null, "Skippable"));
        }

        for (Field field : operation.getClass().getFields()) {
            try {
                int fieldModifiers = field.getModifiers();
                // Transient and static fields are never shown, whatever their value.
                if (Modifier.isTransient(fieldModifiers)
                        || Modifier.isStatic(fieldModifiers)
                        || Modifier.isPrivate(fieldModifiers)
                        || Modifier.isProtected(fieldModifiers)) {
                    continue;
                }
                String fieldName = field.getName();
                // The three flags are already shown above as label-less options, and notes and
                // printableOptions are never listed here.
                if (fieldName.equals("disabled")
                        || fieldName.equals("softFail")
                        || fieldName.equals("skippable")
                        || fieldName.equals("notes")
                        || fieldName.equals("printableOptions")) {
                    continue;
                }

                // In verbose mode every field is shown whatever its hook returns. The hook name is
                // built from the field name, e.g. "query" -> "getDisplayQuery", and only a result
                // equal to Boolean false hides the field; null, true or any other value keeps it.
                if (!verbose) {
                    String getDisplayMethodName = "getDisplay" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
                    if (methods.containsKey(getDisplayMethodName)) {
                        Method getDisplayMethod = methods.get(getDisplayMethodName);
                        // Line below may throw InvocationTargetException
                        try {
                            // Called with no arguments. If the hook throws, the
                            // InvocationTargetException is swallowed and the field is shown; an
                            // IllegalAccessException goes instead to the outer catch, which logs
                            // it and skips the field.
                            Object result = getDisplayMethod.invoke(operation);
                            if ((result != null) && (result.equals(false))) {
                                continue;
                            }
                        } catch (InvocationTargetException ite) {
                            // Consumed on purpose. Display everything, except when getDisplay... method is correctly implemented
                        }
                    }
                }
                // From here on fieldName holds the localized label, and that label is what becomes
                // the option name and what fieldNameToSingularItem receives.
                String localizedFieldName = iu.getString("Options." + fieldName);
                if (localizedFieldName.trim().length() == 0) {
                    // Hidden, because of missing translation
                    continue;
                }
                fieldName = localizedFieldName;

                // In verbose mode null becomes "" and is listed with an empty value; otherwise the
                // field is skipped.
                Object fieldValue = field.get(operation);
                if (fieldValue == null) {
                    if (verbose) {
                        fieldValue = "";
                    } else {
                        continue;
                    }
                }

                // Booleans become yes/no before the emptiness check, so a false value is not
                // mistaken for an empty one.
                if (fieldValue instanceof Boolean) {
                    if ((Boolean) fieldValue) {
                        fieldValue = iu.getString("Options.Yes");
                    } else {
                        fieldValue = iu.getString("Options.No");
                    }
                }

                // Hides any value whose toString is empty unless verbose.
                if (fieldValue.toString().equals("") && !verbose) {
                    continue;
                }

                PrintableOptionStyle style = null;
                Object fieldValueRepresentation;
                // Each field starts at nestingLevel 0 with a fresh accumulator. An empty
                // collection gives null, so the option is dropped even in verbose mode.
                if (fieldValue instanceof Object[]) {
                    fieldValueRepresentation = getCollectionRepresentationText((Object[]) fieldValue, fieldName, 0, new ArrayList<>());
                } else if (fieldValue instanceof Collection) {
                    fieldValueRepresentation = getCollectionRepresentationText((Collection) fieldValue, fieldName, 0, new ArrayList<>());
                } else {
                    fieldValueRepresentation = fieldValue.toString();
                    // Multi-line scalar text is marked CODE; single-line values keep a null style.
                    if (fieldValue.toString().contains("\n")) {
                        style = PrintableOptionStyle.CODE;
                    }
                }
                if (fieldValueRepresentation != null) {
                    options.add(new PrintableOption(fieldName, style, fieldValueRepresentation));
                }

            } catch (IllegalAccessException ex) {
                LOGGER.error("Unexpected error", ex);
            }
        }

        return options;
    }

    /**
     * Builds the HTML for one operation's options cell: flag divs, then notes, then a small
     * settings table for each shown field, with the same filters as getOperationPrintableOptions.
     * softFail is not among the names skipped below, so a public softFail field can also show up
     * as a settings row if it passes the other checks.
     */
    private static String getOperationOptionsReport(Operation operation, boolean verbose) {
        StringBuilder htmlReport = new StringBuilder();
        Map<String, Method> methods = new HashMap<>();

        for (Method method : operation.getClass().getMethods()) {
            methods.put(method.getName(), method);
        }

        if (operation.disabled) {
            htmlReport.append("<div class=\"operation-disabled\">Disabled</div>");
        }
        if (Boolean.TRUE.equals(operation.softFail)) {
            htmlReport.append("<div class=\"operation-softFail\">Soft Fail</div>");            
        }
        if (operation.skippable) {
            htmlReport.append("<div class=\"operation-skippable\">Skippable</div>");
        }
        // Notes are trimmed before escaping; notes that still contain a line break are shown in
        // pre.
        if ((operation.notes != null)&&(operation.notes.length() > 0)) {
            htmlReport.append("<table class=\"settings\"><tr><td>Notes: </td><td class=\"notes\">" +
                encodeValueToHtml(operation.notes.trim()) + "</td></tr></table>");
        }

        for (Field field : operation.getClass().getFields()) {
            try {
                int fieldModifiers = field.getModifiers();
                if (Modifier.isTransient(fieldModifiers)
                        || Modifier.isStatic(fieldModifiers)
                        || Modifier.isPrivate(fieldModifiers)
                        || Modifier.isProtected(fieldModifiers)) {
                    continue;
                }
                String fieldName = field.getName();
                if (fieldName.equals("disabled")
                        || fieldName.equals("skippable")
                        || fieldName.equals("notes")
                        || fieldName.equals("printableOptions")) {
                    continue;
                }

                // Same hook rule as in getOperationPrintableOptions: only a Boolean false result
                // hides the field, and any exception thrown by the hook is ignored.
                if (!verbose) {
                    String getDisplayMethodName = "getDisplay" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
                    if (methods.containsKey(getDisplayMethodName)) {
                        Method getDisplayMethod = methods.get(getDisplayMethodName);
                        // Line below may throw InvocationTargetException
                        try {
                            Object result = getDisplayMethod.invoke(operation);
                            if ((result != null) && (result.equals(false))) {
                                continue;
                            }
                        } catch (InvocationTargetException ite) {
                            // Consumed on purpose. Display everything, except when getDisplay... method is correctly implemented
                        }
                    }
                }
                String localizedFieldName = iu.getString("Options." + fieldName);
                if (localizedFieldName.trim().length() == 0) {
                    // Hidden, because of missing translation
                    continue;
                }
                fieldName = localizedFieldName;

                // In verbose mode null becomes "", but that renders as an empty string and the
                // length check below drops it, so null fields never appear in this report.
                Object fieldValue = field.get(operation);
                if (fieldValue == null) {
                    if (verbose) {
                        fieldValue = "";
                    } else {
                        continue;
                    }
                }

                if (fieldValue instanceof Boolean) {
                    if ((Boolean) fieldValue) {
                        fieldValue = iu.getString("Options.Yes");
                    } else {
                        fieldValue = iu.getString("Options.No");
                    }
                }

                if (fieldValue.toString().equals("") && !verbose) {
                    continue;
                }

                String fieldValueRepresentation;
                if (fieldValue instanceof Object[]) {
                    // Level 0 here means header spans appear only on the inner lists of a field
                    // value.
                    fieldValueRepresentation = getCollectionRepresentation((Object[]) fieldValue, fieldName, 0);
                } else if (fieldValue instanceof Collection) {
                    fieldValueRepresentation = getCollectionRepresentation((Collection) fieldValue, fieldName, 0);
                } else {
                    fieldValueRepresentation = encodeValueToHtml(fieldValue.toString());
                }

                String tdClass = "";
                // Lists always contain "\n" after each li, and pre blocks keep their line breaks,
                // so both get the multiline class and its left border.
                if (fieldValueRepresentation.contains("\n")) {
                    tdClass = " class=\"multiline\"";
                }

                if (fieldValueRepresentation.length() > 0) {
                    // The label also goes through encodeValueToHtml, so any {...} text in a
                    // translated label gets the parameter style too.
                    htmlReport.append("<table class=\"settings\"><tr><td>" +
                            encodeValueToHtml(fieldName) + ": </td><td" + tdClass + ">" +
                            fieldValueRepresentation + "</td></tr></table>");
                }

            } catch (IllegalAccessException ex) {
                LOGGER.error("Unexpected error", ex);
            }
        }

        return htmlReport.toString();
    }
    
    /**
     * CSS shared by the report and the compare page. Its classes match the markup above
     * (operations, operation-name, operation-icon, settings, multiline, parameter,
     * operation-disabled, operation-softFail), and its ins and del rules style the output of
     * htmldiff.
     */
    public static final String WORKFLOW_REPORT_STYLE = 
        "<style>\n" +
        "body{\n" +
        "  font-family: -apple-system,BlinkMacSystemFont,\"Segoe UI\",Roboto,Oxygen,Ubuntu,\"Fira Sans\",\"Droid Sans\",\"Helvetica Neue\",sans-serif;\n" +
        "  font-size: .9rem;\n" +
        "}\n" +
        "table.operations {\n" +
        "    border-collapse: collapse;\n" +
        "    margin-top: 10px;\n" +
        "}\n" +
        "table.operations th {\n" +
        "  background-color: #fafafa;\n" +
        "}\n" +
        "div.report-date{\n" +
        "  margin-top: -10px;\n" +
        "  margin-bottom: 10px;\n" +
        "}\n" +
        "th.operation {\n" +
        "  width:1px;  \n" +
        "}\n" +
        "th.index {\n" +
        "  width:16px;\n" +
        "}\n" +
        ".operations td, .operations th {\n" +
        "    border: 1px solid #dddddd;\n" +
        "    text-align: left;\n" +
        "    padding: 8px;\n" +
        "}\n" +
        "img.operation-icon {\n"+
        "  width: 2rem;\n"+
        "}\n"+        
        "\n"+
        "table.operation-name td {\n"+
        "    border-collapse: collapse;\n"+
        "    border: 0px;\n"+
        "    padding: 0px;\n"+
        "    margin: 0px;\n"+
        "}\n"+        
        "table.settings {\n"+
        "    border-collapse: collapse;\n"+
        "    margin-top: 5px;\n"+
        "}\n"+
        ".settings td {\n"+
        "    border: 0px solid #dddddd;\n"+
        "    text-align: left;\n"+
        "    padding: 5px;\n"+
        "}\n"+
        ".settings td.multiline {\n"+
        "    border-left:  1px solid #dddddd;\n"+
        "}\n"+
        ".parameter{\n"+
        "    color: #005696;\n"+
        "}\n"+
        ".operations tr.operation-disabled {\n" +
        "  background-color: #cccccc;\n" +
        "}\n" +
        ".operations tr.operation-disabled table td > table {\n" +
        "  color: #a0a0a0;\n" +
        "}\n" +
        ".operations tr.operation-softFail {\n" +
        "  background-color: #F4ECCC;\n" +
        "}\n" +
        "ul {\n"+
        "  margin: 0px\n"+
        "}\n"+
        "li:not(:last-child) {\n"+
        "    margin-bottom: 10px;\n"+        
        "}\n"+        
        "li li {\n"+
        "    margin-bottom: 0px;\n"+
        "    margin-top: 5px;\n"+
        "}\n"+
        "ins {\n"+
        "    text-decoration: none;\n"+
        "    background-color: #d4fcbc;\n"+
        "}\n"+
        "del {\n"+
        "    text-decoration: line-through;\n"+
        "    background-color: #fbb6c2;\n"+
        "    color: #555;\n"+
        "}\n"+        
        "img.logo{\n"+
        "  height: 1.5rem;\n"+
        "}\n"+
        "h1 {\n"+
        "    font-weight: 400;\n"+
        "    margin-bottom: 0px;\n"+
        "    margin-top: 0px;\n"+
        "}\n"+
        "h2 {\n"+
        "    font-weight: 400;\n"+
        "    margin-bottom: 2px;\n"+
        "    margin-top: 8px;\n"+
        "}\n"+
        "table.title td{\n"+
        "  vertical-align: baseline;\n"+
        "}\n"+
        "td.logo{\n"+
        "  padding-right: 5px;\n"+
        "}\n"+
        "</style>\n";

    /**
     * Minified htmldiff script; defines htmldiff(before, after) used to compare two reports.
     */        
    public static final String SCRIPT_COMPARE_HTML = "!function(){var e,n,t,r,i,f,_,a,o,s,u,h,l,c,d,b,p;o=function(e){return\">\"===e},s=function(e){return\"<\"===e},h=function(e){return/^\\s+$/.test(e)},u=function(e){return/^\\s*<[^>]+>\\s*$/.test(e)},l=function(e){return!u(e)},e=function(){return function(e,n,t){this.start_in_before=e,this.start_in_after=n,this.length=t,this.end_in_before=this.start_in_before+this.length-1,this.end_in_after=this.start_in_after+this.length-1}}(),a=function(e){var n,t,r,i,f,_;for(f=\"char\",t=\"\",_=[],r=0,i=e.length;r<i;r++)switch(n=e[r],f){case\"tag\":o(n)?(t+=\">\",_.push(t),t=\"\",f=h(n)?\"whitespace\":\"char\"):t+=n;break;case\"char\":s(n)?(t&&_.push(t),t=\"<\",f=\"tag\"):/\\s/.test(n)?(t&&_.push(t),t=n,f=\"whitespace\"):/[\\w\\#@]+/i.test(n)?t+=n:(t&&_.push(t),t=n);break;case\"whitespace\":s(n)?(t&&_.push(t),t=\"<\",f=\"tag\"):h(n)?t+=n:(t&&_.push(t),t=n,f=\"char\");break;default:throw new Error(\"Unknown mode \"+f)}return t&&_.push(t),_},f=function(n,t,r,i,f,_,a){var o,s,u,h,l,c,d,b,p,g,w,v,k,m,y;for(s=i,o=_,u=0,w={},c=h=m=i,y=f;m<=y?h<y:h>y;c=m<=y?++h:--h){for(k={},d=0,b=(p=r[n[c]]).length;d<b;d++)if(!((l=p[d])<_)){if(l>=a)break;null==w[l-1]&&(w[l-1]=0),v=w[l-1]+1,k[l]=v,v>u&&(s=c-v+1,o=l-v+1,u=v)}w=k}return 0!==u&&(g=new e(s,o,u)),g},d=function(e,n,t,r,i,_,a,o){var s;return null!=(s=f(e,0,t,r,i,_,a))&&(r<s.start_in_before&&_<s.start_in_after&&d(e,n,t,r,s.start_in_before,_,s.start_in_after,o),o.push(s),s.end_in_before<=i&&s.end_in_after<=a&&d(e,n,t,s.end_in_before+1,i,s.end_in_after+1,a,o)),o},r=function(e){var n,t,r,i,f,_;if(null==e.find_these)throw new Error(\"params must have find_these key\");if(null==e.in_these)throw new Error(\"params must have in_these key\");for(r={},n=0,i=(f=e.find_these).length;n<i;n++)for(r[_=f[n]]=[],t=e.in_these.indexOf(_);-1!==t;)r[_].push(t),t=e.in_these.indexOf(_,t+1);return r},_=function(e,n){var t,i;return i=[],t=r({find_these:e,in_these:n}),d(e,n,t,0,e.length,0,n.length,i)},n=function(n,t){var r,i,f,a,o,s,u,h,l,c,d,b,p,g,w,v;if(null==n)throw new Error(\"before_tokens?\");if(null==t)throw new Error(\"after_tokens?\");for(w=g=0,p=[],r={\"false,false\":\"replace\",\"true,false\":\"insert\",\"false,true\":\"delete\",\"true,true\":\"none\"},(d=_(n,t)).push(new e(n.length,t.length,0)),a=f=0,h=d.length;f<h;a=++f)\"none\"!==(i=r[[w===(c=d[a]).start_in_before,g===c.start_in_after].toString()])&&p.push({action:i,start_in_before:w,end_in_before:\"insert\"!==i?c.start_in_before-1:void 0,start_in_after:g,end_in_after:\"delete\"!==i?c.start_in_after-1:void 0}),0!==c.length&&p.push({action:\"equal\",start_in_before:c.start_in_before,end_in_before:c.end_in_before,start_in_after:c.start_in_after,end_in_after:c.end_in_after}),w=c.end_in_before+1,g=c.end_in_after+1;for(v=[],u={action:\"none\"},o=function(e){return\"equal\"===e.action&&(e.end_in_before-e.start_in_before==0&&/^\\s$/.test(n.slice(e.start_in_before,+e.end_in_before+1||9e9)))},s=0,l=p.length;s<l;s++)o(b=p[s])&&\"replace\"===u.action||\"replace\"===b.action&&\"replace\"===u.action?(u.end_in_before=b.end_in_before,u.end_in_after=b.end_in_after):(v.push(b),u=b);return v},t=function(e,n,t){var r,i,f,_,a,o;for(_=void 0,f=i=0,a=(n=n.slice(e,+n.length+1||9e9)).length;i<a&&(o=n[f],!0===(r=t(o))&&(_=f),!1!==r);f=++i);return null!=_?n.slice(0,+_+1||9e9):[]},p=function(e,n){var r,i,f,_,a;for(_=\"\",f=0,r=n.length;;){if(f>=r)break;if(i=t(f,n,l),f+=i.length,0!==i.length&&(_+=\"<\"+e+\">\"+i.join(\"\")+\"</\"+e+\">\"),f>=r)break;f+=(a=t(f,n,u)).length,_+=a.join(\"\")}return _},(c={equal:function(e,n,t){return n.slice(e.start_in_before,+e.end_in_before+1||9e9).join(\"\")},insert:function(e,n,t){var r;return r=t.slice(e.start_in_after,+e.end_in_after+1||9e9),p(\"ins\",r)},delete:function(e,n,t){var r;return r=n.slice(e.start_in_before,+e.end_in_before+1||9e9),p(\"del\",r)}}).replace=function(e,n,t){return c.delete(e,n,t)+c.insert(e,n,t)},b=function(e,n,t){var r,i,f,_;for(_=\"\",r=0,i=t.length;r<i;r++)f=t[r],_+=c[f.action](f,e,n);return _},(i=function(e,t){var r;return e===t?e:(e=a(e),t=a(t),r=n(e,t),b(e,t,r))}).html_to_tokens=a,i.find_matching_blocks=_,_.find_match=f,_.create_index=r,i.calculate_operations=n,i.render_operations=b,\"function\"==typeof define?define([],function(){return i}):\"undefined\"!=typeof module&&null!==module?module.exports=i:\"undefined\"!=typeof window&&(window.htmldiff=i)}();";
}
