// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

/**
 * The stand-in's search: OR, AND (also implied between terms), NOT or "-", parentheses,
 * field:value, field:"quoted value", field:(a OR b), field:[from TO to] and bare keywords,
 * which match words of an item's name or text. Values may hold the wildcards * and ?.
 * Unknown fields match nothing; an empty query or "*" matches every item.
 */
final class StandInQuery {

    interface Matcher {
        boolean matches(StandInItem item);
    }

    private final List<String> tokens = new ArrayList<>();
    private int position;

    private StandInQuery(String query) {
        int i = 0;
        while (i < query.length()) {
            char c = query.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')') {
                tokens.add(String.valueOf(c));
                i++;
            } else if (c == '"') {
                int end = i + 1;
                StringBuilder value = new StringBuilder("\"");
                while (end < query.length() && query.charAt(end) != '"') {
                    if (query.charAt(end) == '\\' && end + 1 < query.length()) {
                        end++;
                    }
                    value.append(query.charAt(end++));
                }
                tokens.add(value.toString());
                i = end + 1;
            } else if (c == '[' || c == '{') {
                int end = i;
                while (end < query.length() && query.charAt(end) != ']' && query.charAt(end) != '}') {
                    end++;
                }
                tokens.add(query.substring(i, Math.min(end + 1, query.length())));
                i = end + 1;
            } else {
                int end = i;
                // A field name ends its token at the colon, so the value is the next token.
                while (end < query.length() && !Character.isWhitespace(query.charAt(end)) && "()\"".indexOf(query.charAt(end)) < 0) {
                    if (query.charAt(end++) == ':') {
                        break;
                    }
                }
                tokens.add(query.substring(i, end));
                i = end;
            }
        }
    }

    static Matcher parse(String query) {
        StandInQuery parser = new StandInQuery(query == null ? "" : query);
        if (parser.tokens.isEmpty()) {
            return item -> true;
        }
        return parser.or(null);
    }

    private String peek() {
        return position < tokens.size() ? tokens.get(position) : null;
    }

    private Matcher or(String field) {
        Matcher left = and(field);
        while ("OR".equalsIgnoreCase(peek())) {
            position++;
            Matcher a = left;
            Matcher b = and(field);
            left = item -> a.matches(item) || b.matches(item);
        }
        return left;
    }

    private Matcher and(String field) {
        Matcher left = unary(field);
        while (peek() != null && !")".equals(peek()) && !"OR".equalsIgnoreCase(peek())) {
            if ("AND".equalsIgnoreCase(peek())) {
                position++;
            }
            Matcher a = left;
            Matcher b = unary(field);
            left = item -> a.matches(item) && b.matches(item);
        }
        return left;
    }

    private Matcher unary(String field) {
        String token = peek();
        if ("NOT".equalsIgnoreCase(token)) {
            position++;
            Matcher inner = unary(field);
            return item -> !inner.matches(item);
        }
        if (token != null && token.length() > 1 && token.startsWith("-")) {
            tokens.set(position, token.substring(1));
            Matcher inner = unary(field);
            return item -> !inner.matches(item);
        }
        return primary(field);
    }

    private Matcher primary(String field) {
        String token = tokens.get(position++);
        if (token.equals("(")) {
            Matcher inner = or(field);
            if (")".equals(peek())) {
                position++;
            }
            return inner;
        }
        int colon = token.indexOf(':');
        if (colon > 0 && !token.startsWith("\"")) {
            String name = token.substring(0, colon).toLowerCase();
            String rest = token.substring(colon + 1);
            if (rest.isEmpty()) {
                return peek() == null ? item -> false : primary(name);
            }
            return term(name, rest);
        }
        return term(field, token);
    }

    private static Matcher term(String field, String token) {
        String value = token.startsWith("\"") ? token.substring(1) : token;
        if (value.startsWith("[") || value.startsWith("{")) {
            String[] bounds = value.substring(1, value.length() - 1).split("\\s+TO\\s+");
            return item -> inRange(field, item, bounds[0].trim(), bounds.length > 1 ? bounds[1].trim() : "*");
        }
        if (field == null) {
            return item -> keyword(item, value);
        }
        return item -> field(field, item, value);
    }

    private static boolean keyword(StandInItem item, String value) {
        if (value.equals("*")) {
            return true;
        }
        return words(item.name, value) || words(item.text, value);
    }

    private static boolean words(String text, String value) {
        if (text == null) {
            return false;
        }
        if (value.contains(" ")) {
            return text.toLowerCase().contains(value.toLowerCase());
        }
        Pattern pattern = glob(value);
        for (String word : text.split("[^\\p{L}\\p{N}_*?@.-]+")) {
            if (pattern.matcher(word).matches() || pattern.matcher(word.replaceAll("^\\p{P}+|\\p{P}+$", "")).matches()) {
                return true;
            }
        }
        return false;
    }

    private static Pattern glob(String value) {
        StringBuilder regex = new StringBuilder();
        for (char c : value.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    private static boolean is(String value, String text) {
        return text != null && glob(value).matcher(text).matches();
    }

    private static boolean flag(String value, boolean state) {
        return value.equals("1") || value.equalsIgnoreCase("true") ? state : !state;
    }

    private static boolean field(String field, StandInItem item, String value) {
        switch (field) {
            case "guid":
                return item.guid.equalsIgnoreCase(value);
            case "path-guid":
                for (StandInItem parent = item.parent; parent != null; parent = parent.parent) {
                    if (parent.guid.equalsIgnoreCase(value)) {
                        return true;
                    }
                }
                return false;
            case "name":
                return is(value, item.name) || words(item.name, value);
            case "path-name":
            case "path-kind":
                for (StandInItem parent = item.parent; parent != null; parent = parent.parent) {
                    if (is(value, field.equals("path-name") ? parent.name : parent.type.getKind().getName())) {
                        return true;
                    }
                }
                return false;
            case "kind":
                return is(value, item.type.getKind().getName());
            case "mime-type":
                return is(value, item.type.getName());
            case "md5":
                return item.md5 != null && item.md5.equalsIgnoreCase(value);
            case "tag":
                return item.tags.stream().anyMatch(tag -> is(value, tag));
            case "has-tag":
                return flag(value, !item.tags.isEmpty());
            case "custodian":
                return is(value, item.custodian);
            case "has-custodian":
                return flag(value, item.custodian != null);
            case "exclusion":
                return is(value, item.exclusion);
            case "has-exclusion":
                return flag(value, item.exclusion != null);
            case "flag":
                return flagField(item, value.toLowerCase());
            case "encrypted":
                return flag(value, item.isEncrypted());
            case "has-embedded-data":
                return flag(value, !item.children.isEmpty() && !item.isContainer());
            case "contains-text":
            case "has-text":
                return flag(value, item.text != null && !item.text.isEmpty());
            case "content":
                return value.equals("*") ? item.text != null && !item.text.isEmpty() : words(item.text, value);
            case "has-communication":
                return flag(value, item.getCommunication() != null);
            case "properties":
                for (Map.Entry<String, Object> property : item.getProperties().entrySet()) {
                    if (is(value, property.getKey()) || words(String.valueOf(property.getValue()), value)) {
                        return true;
                    }
                }
                return false;
            case "batch-load-guid":
                return item.batchLoad != null && item.batchLoad.batchId.equalsIgnoreCase(value);
            case "has-production-set":
                return flag(value, !item.getProductionSetItems().isEmpty());
            case "production-set":
                for (StandInProductionSet productionSet : item.owner.data.productionSets) {
                    if (is(value, productionSet.name) && productionSet.find(item) != null) {
                        return true;
                    }
                }
                return false;
            case "item-set":
            case "item-set-originals":
            case "item-set-duplicates":
                for (StandInItemSet itemSet : item.owner.data.itemSets) {
                    boolean original = itemSet.originals.containsKey(item.guid);
                    boolean duplicate = itemSet.duplicates.containsKey(item.guid);
                    if (is(value, itemSet.name) && (field.equals("item-set") ? original || duplicate
                            : field.equals("item-set-originals") ? original : duplicate)) {
                        return true;
                    }
                }
                return false;
            case "item-set-batch":
                return itemSetBatch(item, value.split(";"));
            case "is-item-original":
                return flag(value, item.owner.data.itemSets.stream().anyMatch(itemSet -> itemSet.originals.containsKey(item.guid)));
            default:
                return false;
        }
    }

    /** "set;batch", "set;originals;batch" or "set;duplicates;batch". */
    private static boolean itemSetBatch(StandInItem item, String[] parts) {
        String batch = parts[parts.length - 1];
        for (StandInItemSet itemSet : item.owner.data.itemSets) {
            if (!itemSet.name.equals(parts[0])) {
                continue;
            }
            boolean original = batch.equals(itemSet.originals.get(item.guid));
            boolean duplicate = batch.equals(itemSet.duplicates.get(item.guid));
            if (parts.length == 2 ? original || duplicate : parts[1].equals("originals") ? original : duplicate) {
                return true;
            }
        }
        return false;
    }

    private static boolean flagField(StandInItem item, String flag) {
        switch (flag) {
            case "audited":
                return item.isAudited();
            case "top_level":
                return item.isTopLevel();
            case "physical_file":
                return item.isPhysicalFile();
            case "file_data":
                return item.isFileData();
            case "loose_file":
                return item.isTopLevel() && item.parent != null && item.parent.isContainer();
            default:
                return false;
        }
    }

    /** Date fields take yyyyMMdd, yyyyMMddTHHmmss.SSS (or ISO) bounds, "pages" and sizes take numbers; "*" leaves a side open. */
    private static boolean inRange(String field, StandInItem item, String from, String to) {
        Long value;
        boolean dates = field != null && field.endsWith("date");
        if ("item-date".equals(field)) {
            value = item.date;
        } else if ("top-level-item-date".equals(field)) {
            value = item.getTopLevelItemDate() == null ? null : item.getTopLevelItemDate().getMillis();
        } else if ("pages".equals(field)) {
            value = (long) item.printedPages;
        } else if ("file-size".equals(field)) {
            value = item.getFileSize();
        } else {
            return false;
        }
        if (value == null) {
            return false;
        }
        return (from.equals("*") || value >= bound(from, dates)) && (to.equals("*") || value <= bound(to, dates) + (dates && to.length() == 8 ? 86399999L : 0));
    }

    private static long bound(String value, boolean date) {
        if (!date) {
            return Long.parseLong(value);
        }
        String iso = value.length() == 8 ? value.substring(0, 4) + "-" + value.substring(4, 6) + "-" + value.substring(6)
                : value.replaceFirst("^(\\d{4})(\\d{2})(\\d{2})T(\\d{2})(\\d{2})(\\d{2})", "$1-$2-$3T$4:$5:$6");
        return DateTime.parse(iso).getMillis();
    }
}
