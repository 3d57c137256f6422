/*
 * Represents one targeting condition parsed from JSON. A condition either reads a value from a
 * ConfigSnapshot2 through a ValueProvider and compares it with a stored operand, or combines
 * sub-conditions with AND, OR, NOT and known/unknown tests. fromJson picks the provider, and picks
 * the operand's shape from the operator that operatorsByType assigns to the condition type; toJson
 * writes the same fields back. evaluate dispatches on that operator to the compare helpers and
 * returns true, false or null, where null means the result can't be decided and is carried through
 * combinations as unknown. keysFor walks the same tree to fill URL templates from the snapshot.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are built by fromJson or the package constructor. The class defines no equals or
 * hashCode, so the sets built by filterMatching and filterNotMatching compare conditions by
 * identity.
 */
public class Condition{
    public static boolean enabled = !true;
    static final String TAG = Condition.class.getSimpleName();

    // Strings are stored XOR-encoded and decoded once when the class loads.
    static final String[] strings;

    static {
        // Holds 90 entries, indices 0 to 89. Every later reference uses a fixed index into the
        // decoded copy, so entries must keep their positions.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        // The decoded array is parallel to the encoded one: strings[n] is decode(encoded[n]) for
        // each n.
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            strings[n] = decode(encoded[n]);
        }
    }

    /**
     * XORs each char with one of five keys chosen by its position mod 5, so the key cycle restarts
     * every five chars; for example, index 7 uses 7 % 5 = 2 and so key 77. Running decode on its
     * own output gives back the input, because XOR with the same key undoes itself.
     */
    private static String decode(final String encoded) {
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            switch (n % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 66;
                    break;
                default:
                    key = 83;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        // intern returns the pooled instance, so equal decoded texts share one String object.
        return new String(chars).intern();
    }

    /**
     * Source of the left-hand operand; resolveValue asks it for a value from the snapshot. It is
     * null when the JSON named no provider key, and then evaluate returns null for the four
     * provider-based operators.
     */
    private ValueProvider provider;
    /**
     * The condition type; it selects the comparison made inside each operator's evaluator.
     */
    private ConditionType kind;
    /**
     * Derived from kind by operatorFor in fromJson; it fixes the runtime shape of value and which
     * evaluator evaluate calls.
     */
    private ConditionOperator operator;
    /**
     * Right-hand operand whose class depends on operator. COMBINED holds an unmodifiable List of
     * Condition with possible null slots, and LIST_OF_VALUES an unmodifiable List of String,
     * Number or null. SET_OF_VALUES holds an unmodifiable Set<String>, LIST_OF_MAPS an
     * unmodifiable Map, and VALUE and STRING_VALUE a String or Number. It is null when the JSON
     * lacked the operand.
     */
    private Object value;
    /**
     * SDK context handed to ContextProvider and to child conditions while parsing.
     */
    private SdkContext context;

    /**
     * Parses one condition, recursing for the children of combined types. Each provider key is
     * checked in turn (attribute, variable, path, context, template key), and every one present
     * replaces the previous provider; with both an attribute and a template key, the
     * TemplateKeyProvider wins. The check against several provider keys runs only after the
     * operand, including any children, has been parsed.
     */
    public static Condition fromJson(JSONObject json, SdkContext context) throws JSONException{
        String attributeKey;
        String variableName;
        String pathKey;
        ValueProvider provider;
        ConditionType kind;
        ConditionOperator operator;
        Object value;

        // optString with a null fallback returns null when the key is absent, which is how each
        // provider key below signals that it wasn't given.
        attributeKey = json.optString(strings[12], null);
        if (attributeKey != null) {
            provider = new AttributeProvider(attributeKey);
        } else {
            provider = null;
        }

        variableName = json.optString(strings[10], null);
        if (variableName != null) {
            provider = new VariableProvider(variableName);
        }

        pathKey = json.optString(strings[8], null);
        if (pathKey != null) {
            provider = new PathProvider(pathKey);
        }

        String contextKey = json.optString(strings[13], null);
        if (contextKey != null) {
            provider = new ContextProvider(contextKey, context);
        }

        String templateKey = json.optString(strings[15], null);
        if (templateKey != null){
            provider = new TemplateKeyProvider(templateKey);
        }

        // If ConditionType.fromString yields UNKNOWN here, operatorFor maps it to INVALID, which
        // sends parsing to the last branch below.
        kind = parseKind(json.optString(strings[9]));
        operator = operatorFor(kind);
        if (operator == ConditionOperator.COMBINED) {
            final JSONArray conditions = json.optJSONArray(strings[19]);
            if (conditions == null) {
                value = null;
            } else {
                final List<Condition> list = new ArrayList<Condition>();
                // A child that fails to parse for any exception, including a non-object entry, is
                // kept as a null placeholder so positions match the JSON. evaluateCombined treats
                // such a slot as an unknown result, and toJson writes it back as JSON null.
                for (int i = 0; i != conditions.length(); ++i) {
                    try {
                        // Children receive the same context as their parent.
                        list.add(Condition.fromJson(conditions.getJSONObject(i), context));
                    } catch (Exception ig) {
                        list.add(null);
                    }
                }
                // Wrapped unmodifiable so the stored tree can't be changed through the value
                // field.
                value = Collections.unmodifiableList(list);
            }
        } else if (operator == ConditionOperator.LIST_OF_VALUES) {
            // Only String and Number entries are kept. JSON null, booleans, arrays and objects all
            // become null entries, which evaluateAnyEquals treats as unknown.
            final JSONArray valueArray = json.optJSONArray(strings[18]);
            if (valueArray == null) {
                value = null;
            } else {
                List<Object> validValues = new ArrayList<Object>();
                for (int i = 0; i != valueArray.length(); ++i) {
                    if (valueArray.isNull(i)) {
                        validValues.add(null);
                    } else if (valueArray.get(i) instanceof String || valueArray.get(i) instanceof Number) {
                        validValues.add(valueArray.get(i));
                    } else {
                        validValues.add(null);
                    }
                }
                value = Collections.unmodifiableList(validValues);
            }
        }
        else if (operator == ConditionOperator.SET_OF_VALUES && kind == ConditionType.SET_INTERSECTS) {
            final JSONArray stringSet = json.optJSONArray(strings[11]);
            if (stringSet == null) {
                value = null;
            } else {
                // A HashSet keeps at most one null, so several invalid entries collapse into a
                // single null element. A number is held as its toString text, so it only
                // intersects a source string with exactly that text.
                HashSet<String> validValues = new HashSet<String>();
                for (int i = 0; i != stringSet.length(); ++i) {
                    if (stringSet.isNull(i)) {
                        validValues.add(null);
                    } else if (stringSet.get(i) instanceof String) {
                        validValues.add((String) stringSet.get(i));
                    } else if (stringSet.get(i) instanceof Integer || stringSet.get(i) instanceof Number) {
                        // Numbers are kept in their string form
                        validValues.add(stringSet.get(i).toString());
                    } else {
                        // Treat any other types as explicit null
                        validValues.add(null);
                    }
                }
                value = Collections.unmodifiableSet(validValues);
            }
        } else if (operator == ConditionOperator.LIST_OF_MAPS && kind == ConditionType.ANY_MAP_MATCHES) {
            // optJSONObject returns null for a missing or non-object key; value then stays null,
            // which makes evaluateListOfMaps return null.
            final JSONObject mapObject = json.optJSONObject(strings[17]);
            if (mapObject == null) {
                value = null;
            } else {
                // JsonMapper turns the JSON object into a Map, and CollectionHelper casts its
                // values to String before the map is wrapped unmodifiable.
                value = Collections.unmodifiableMap(CollectionHelper.castValues(JsonMapper.toMap(mapObject), String.class));
            }
        } else if (operator == ConditionOperator.VALUE || operator == ConditionOperator.STRING_VALUE) {
            // For VALUE and STRING_VALUE the operand must be a String or a Number; anything else,
            // such as a boolean or nested object, is replaced by null.
            if (json.isNull(strings[20])) {
                value = null;
            } else {
                value = json.get(strings[22]);
                if (!(value instanceof String) && !(value instanceof Number)) {
                    value = null;
                }
            }
        } else {
            // operatorsByType gives SET_OF_VALUES only to SET_INTERSECTS and LIST_OF_MAPS only to
            // ANY_MAP_MATCHES, so this branch is reached only for INVALID. It keeps the raw value
            // via opt, which returns null when the key is absent.
            value = null;
            Log2.info(TAG, strings[16]);
            value = json.opt(strings[21]);
        }
        // Rejects the condition with JSONException when countNonNull over the attribute, variable
        // and context keys exceeds one, for example when both an attribute and a variable key were
        // given.
        if (CollectionHelper.countNonNull(attributeKey, variableName, contextKey, null) > 1) {
            throw new JSONException(strings[14]);
        }
        return new Condition(operator, provider, kind, value, context);
    }

    /**
     * Stores its arguments as given, with no check that operator equals operatorFor(kind) or that
     * value has the shape that operator's evaluator casts it to. fromJson is the path that keeps
     * these consistent.
     */
    Condition(final ConditionOperator operator, final ValueProvider provider, final ConditionType kind, final Object value, final SdkContext context) {
        this.operator = operator;
        this.provider = provider;
        this.kind = kind;
        this.value = value;
        this.context = context;
    }

    /**
     * Serializes the condition in the field layout fromJson reads. The provider writes its own
     * key, then the type name is added and, when value is non-null, the operand shaped by
     * operator; children are serialized recursively.
     */
    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        if (provider != null){
            provider.writeTo(json);
        }
        // kindName logs a warning for UNKNOWN and throws NullPointerException if kind is null,
        // since it calls toString on it.
        json.put(strings[35], kindName(kind));
        if (value != null) {
            if (operator == ConditionOperator.COMBINED) {
                List<Condition> conditionList = (List<Condition>) value;
                JSONArray conditionsJson = new JSONArray();
                for (final Condition condition : conditionList) {
                    // Null placeholders from failed child parses are written as JSONObject.NULL so
                    // positions are kept.
                    if (condition == null) {
                        conditionsJson.put(JSONObject.NULL);
                    } else {
                        conditionsJson.put(condition.toJson());
                    }
                }
                json.put(strings[36], conditionsJson);
            } else if (operator == ConditionOperator.LIST_OF_VALUES) {
                List<Object> list = (List<Object>) value;
                JSONArray valuesJson = new JSONArray();
                for (final Object obj : list) {
                    valuesJson.put(obj);
                }
                json.put(strings[33], valuesJson);
            } else if (operator == ConditionOperator.SET_OF_VALUES) {
                Set<String> set = (Set<String>) value;
                JSONArray valuesJson = new JSONArray();
                for (final Object obj : set) {
                    valuesJson.put(obj);
                }
                json.put(strings[31], valuesJson);
            } else if (operator == ConditionOperator.LIST_OF_MAPS && kind == ConditionType.ANY_MAP_MATCHES) {
                Map<String, Object> map = (Map<String, Object>) value;
                json.put(strings[32], new JSONObject(map));
            } else {
                // VALUE, STRING_VALUE and INVALID operands are written as they are.
                json.put(strings[34], value);
            }
        }
        return json;
    }

    /**
     * Serializes in list order; the list must not contain null, since each element's toJson is
     * called.
     */
    public static JSONArray toJsonArray(List<Condition> conditions) {
        JSONArray json = new JSONArray();
        for (final Condition condition : conditions) {
            json.put(condition.toJson());
        }
        return json;
    }

    /**
     * Return an object with the current client state of this condition, or null for
     * conditions that are not value or list-of-values conditions.
     */
    public JSONObject toJsonWithContext(final ConfigSnapshot2 source) {

        if (operator != ConditionOperator.VALUE && operator != ConditionOperator.LIST_OF_VALUES) {
            // Only value and list-of-values conditions report their resolved value
            return null;
        }

        JSONObject json = toJson();
        // resolveValue may return null, which also triggers the provider's onValueMissing hook.
        // org.json's put with a null value removes the key rather than storing JSON null.
        json.put(strings[51], resolveValue(source));

        return json;
    }

    /**
     * Return all conditions that evaluate to true for the provided source.
     */
    public static Set<Condition> filterMatching(final List<Condition> conditions, final ConfigSnapshot2 source) {
        // Collected into a HashSet, so the same instance listed twice appears once, while distinct
        // but identical conditions stay separate.
        Set<Condition> matching = new HashSet<Condition>();
        for (final Condition condition : conditions) {
            final Boolean conditionMatches = condition.evaluate(source);
            // A null result counts as no match, so unknown conditions end up in filterNotMatching.
            if (conditionMatches != null && conditionMatches) {
                matching.add(condition);
            }
        }
        return matching;
    }
    public static Set<Condition> filterNotMatching(final List<Condition> conditions, final ConfigSnapshot2 source){
        // Starts from all conditions and removes the matches, leaving those that evaluated to
        // false or null. Each condition is evaluated once, inside filterMatching.
        Set<Condition> notMatching = new HashSet<Condition>(conditions);
        notMatching.removeAll(filterMatching(conditions,source));
        return notMatching;
    }

    /**
     * toJsonWithContext returns null for all but VALUE and LIST_OF_VALUES conditions, and those
     * are skipped, so the array can be shorter than the input.
     */
    public static JSONArray toJsonArrayFor(final Collection<Condition> conditions, final ConfigSnapshot2 source) {
        JSONArray json = new JSONArray();
        for (final Condition condition : conditions) {
            final JSONObject conditionJson = condition.toJsonWithContext(source);
            if (conditionJson != null) {
                json.put(conditionJson);
            }
        }
        return json;
    }

    /**
     * Evaluate the condition.  The attempted match will return true for a match, false for no match and null if there
     * is insufficient information to return true or false.  Note this is not true/false/unknown, having a false operand
     * and unknown/null operand will result in false.
     */
    public Boolean evaluate(final ConfigSnapshot2 source) {

        // operatorFor returns INVALID for any type absent from operatorsByType, which includes
        // UNKNOWN.
        if (operator == ConditionOperator.INVALID) {
            // INVALID operator
            Log2.info(TAG, strings[42]);
            return null;
        }

        // COMBINED and STRING_VALUE don't go through a provider, so they are dispatched before the
        // provider check; STRING_VALUE reads the snapshot's Resolver from getSource.
        if (operator != ConditionOperator.VALUE && operator != ConditionOperator.LIST_OF_VALUES && operator != ConditionOperator.LIST_OF_MAPS && operator != ConditionOperator.SET_OF_VALUES) {
            if (operator == ConditionOperator.COMBINED) {
                return evaluateCombined(source);
            }
            if (operator == ConditionOperator.STRING_VALUE) {
                return evaluateStringValue(source.getSource());
            }
            Log2.error(TAG, strings[41] + operator);
            return null;
        }

        // Without a provider there's no left operand, so the result is unknown.
        if (provider == null) {
            Log2.warningGated(TAG, strings[43]);
            return null;
        }

        // isVersion is asked before resolving the value; it makes compareObjects compare strings
        // part by part through compareVersions rather than as plain text.
        boolean isVersion = provider.isVersion(source);
        final Object objectValue = resolveValue(source);
        // An unresolved operand makes the whole condition unknown, whatever the type.
        if (objectValue == null) {
            return null;
        }
        if (operator == ConditionOperator.VALUE) {
            return evaluateValue(objectValue, isVersion);
        }
        if (operator == ConditionOperator.LIST_OF_VALUES) {
            return evaluateAnyEquals(objectValue, isVersion);
        }
        if (operator == ConditionOperator.SET_OF_VALUES) {
            return evaluateSetIntersects(objectValue);
        }
        // Only LIST_OF_MAPS remains at this point, given the operator check above.
        return evaluateListOfMaps(objectValue);
    }

    // isVersion selects version comparison for string values
    private Boolean evaluateValue(final Object value, boolean isVersion) {
        // Guards against use with the wrong operator, since the operand's type is assumed from it.
        if (operator != ConditionOperator.VALUE) {
            throw new IllegalStateException();
        }
        if (value == null) {
            Log2.info(TAG, strings[44]);
            return null;
        }
        return compareObjects(value, kind, this.value, isVersion);
    }

    /**
     * Returns true, false or null for left kind right. Mixed number and string operands are
     * reconciled by parsing the string side as a Double and recursing: 5 against "5.0" becomes 5
     * against 5.0, and EQUALS gives true. If the string doesn't parse, the pair falls through to
     * the type checks below and ends as null with a warning.
     */
    private static Boolean compareObjects(final Object left, final ConditionType kind, Object right, boolean isVersion) {
        if (left == null) {
            return null;
        }
        // Numeric strings are parsed leniently when the other side is a number.
        if (left instanceof Number && right instanceof String) {
            try {
                final Double d = Double.valueOf((String) right);
                return compareObjects(left, kind, d, isVersion);
            } catch (NumberFormatException e) {}
        }
        if (left instanceof String && right instanceof Number) {
            try {
                final Double d = Double.valueOf((String) left);
                return compareObjects(d, kind, right, isVersion);
            } catch (NumberFormatException e) { }
        }
        // Two strings go to compareStrings; a string against null or against any non-string
        // operand is unknown.
        if (left instanceof String) {
            if (right == null) {
                Log2.warning(TAG, strings[80]);
                return null;
            }
            if (!(right instanceof String)) {
                Log2.warning(TAG, strings[78] + right + strings[75] + right.getClass() + strings[72]);
                return null;
            }
            return compareStrings((String)left, kind, (String) right, isVersion);
        }
        // Both sides are widened to double, so Integer 3 and Long 3 compare equal.
        if (left instanceof Number) {
            if (right == null) {
                Log2.warning(TAG, strings[82]);
                return null;
            }
            if (!(right instanceof Number)) {
                Log2.warning(TAG, strings[77] + right + strings[74] + right.getClass() + strings[73]);
                return null;
            }
            return compareDoubles(((Number) left).doubleValue(), kind, ((Number) right).doubleValue());
        }
        // For the BOOLEAN type with no operand, the left value itself is the result: a provider
        // value of true makes the condition true.
        if (left instanceof Boolean) {
            if (right == null) {
                if (kind == ConditionType.BOOLEAN) {
                    return (Boolean)left;
                }
            }
        }
        // From here left must be a Boolean and right a String equal to one of two fixed texts,
        // mapped to true and false; any other right operand is unknown.
        if (!(left instanceof Boolean)) {
            return null;
        }
        if (!(right instanceof String)) {
            return null;
        }
        if (right.equals(strings[81])) {
            right = true;
        } else if (right.equals(strings[76])) {
            right = false;
        } else {
            Log2.warning(TAG, strings[79] + right);
            return null;
        }

        return compareBooleans(((Boolean) left).booleanValue(), kind, ((Boolean) right).booleanValue());
    }

    /**
     * Only EQUALS is defined for booleans; every other type yields null after a warning.
     */
    private static Boolean compareBooleans(final boolean left, final ConditionType kind, final boolean right) {
        Log2.verboseGated(TAG, strings[69] + kindName(kind) + strings[71] + left + strings[70] + right);
        if (kind != ConditionType.EQUALS) {
            Log2.warning(TAG, strings[68] + kind);
            return null;
        }
        return left == right;
    }

    /**
     * Compares with a tolerance of 1e-8. For left 3.0 and right 3.000000005 the difference is
     * -5e-9, so EQUALS is true and GREATER_THAN is false. LESS_THAN is also false, because -5e-9
     * isn't below -1e-8. A difference whose size is exactly epsilon is neither EQUALS nor
     * NOT_EQUALS, and types with no numeric meaning give null.
     */
    private static Boolean compareDoubles(final double left, final ConditionType kind, final double right) {
        Log2.verboseGated(TAG, strings[47] + kindName(kind) + strings[48] + left + strings[46] + right);
        double epsilon = 0.00000001;
        double result = left - right;
        if (kind == ConditionType.EQUALS) {
            return Math.abs(result) < epsilon;
        }
        if (kind == ConditionType.NOT_EQUALS) {
            return Math.abs(result) > epsilon;
        }
        if (kind == ConditionType.GREATER_THAN){
            return result > epsilon;
        }
        if (kind == ConditionType.GREATER_THAN_OR_EQUAL) {
            return result > -epsilon;
        }
        if (kind == ConditionType.LESS_THAN) {
            return result < -epsilon;
        }
        if (kind == ConditionType.LESS_THAN_OR_EQUAL) {
            return result < epsilon;
        }
        return null;
    }

    /**
     * For MATCHES and DOES_NOT_MATCH the right operand is the pattern, and a bad pattern leaves
     * both unknown. Non-version strings support only EQUALS and NOT_EQUALS, compared
     * case-insensitively through toLowerCase, so ordering types return null. Version strings go
     * through compareVersions for all six comparison types.
     */
    private static Boolean compareStrings(final String left, final ConditionType kind, final String right, boolean isVersion) {
        Log2.verboseGated(TAG, strings[26] + kindName(kind) + strings[25] + left + strings[23] + right);
        if (kind == ConditionType.MATCHES) {
            return matchesRegex(left, right);
        }
        if (kind == ConditionType.DOES_NOT_MATCH) {
            Boolean didMatch = matchesRegex(left, right);
            if (didMatch == null) {
                return null;
            }
            return !didMatch;
        }
        if (!isVersion) {
            if (kind == ConditionType.EQUALS) {
                return left.toLowerCase().equals(right.toLowerCase());
            }
            if (kind == ConditionType.NOT_EQUALS) {
                return !left.toLowerCase().equals(right.toLowerCase());
            }
            return null;
        }
        try {
            if (kind == ConditionType.EQUALS) {
                return compareVersions(left, right) == 0;
            }
            if (kind == ConditionType.NOT_EQUALS) {
                return compareVersions(left, right) != 0;
            }
            if (kind == ConditionType.GREATER_THAN) {
                return compareVersions(left, right) > 0;
            }
            if (kind == ConditionType.GREATER_THAN_OR_EQUAL) {
                return compareVersions(left, right) >= 0;
            }
            if (kind == ConditionType.LESS_THAN) {
                return compareVersions(left, right) < 0;
            }
            if (kind == ConditionType.LESS_THAN_OR_EQUAL) {
                return compareVersions(left, right) <= 0;
            }
            return null;
        } catch (NumberFormatException e) {
            // A version part that Integer.parseInt rejects, such as one too large for an int,
            // makes the comparison unknown instead of throwing.
            Log2.error(TAG, strings[24], e);
            return null;
        }
    }

    /**
     * Uses matches(), so the pattern must cover the whole input, case-insensitively: "A.C" matches
     * "abc", but "b" doesn't match "abc". The pattern is compiled again on every call.
     */
    private static Boolean matchesRegex(String input, String regexString) {
        try {
            final Pattern regex = Pattern.compile(regexString, Pattern.CASE_INSENSITIVE);
            return regex.matcher(input).matches();
        } catch (PatternSyntaxException e) {
            Log2.errorGated(TAG, strings[3] + regexString);
            return null;
        }
    }

    /**
     * Depth-first walk that adds each filled template URL to keys. Combined conditions recurse
     * into every child; other conditions contribute through lookupKey, which yields null for
     * anything but a template-key provider.
     */
    private void collectKeys(final Set<String> keys, final ConfigSnapshot2 source) throws ConditionException, MalformedURLException, UnsupportedEncodingException {
        if (value != null && operator == ConditionOperator.COMBINED) {
            // Collect from every sub-condition
            final List<Condition> children = (List<Condition>) value;
            for (final Condition child : children) {
                child.collectKeys(keys, source);
            }
        } else {
            final String key = lookupKey(source);
            // Skips both null, from a non-template provider or an unfilled placeholder, and the
            // empty string.
            if (key != null && "".compareTo(key) != 0) {
                keys.add(key);
            }
        }
    }

    /**
     * Looks up the provider's key in the snapshot's templates map. A provider with no key, or a
     * key with no template, throws ConditionException, which propagates out of keysFor. The
     * template is filled from the snapshot's secondary values and tagged with the snapshot
     * version.
     */
    private String lookupKey(final ConfigSnapshot2 source) throws ConditionException, MalformedURLException, UnsupportedEncodingException {
        if (!(provider instanceof TemplateKeyProvider)) {
            return null;
        }
        String sourceField = TemplateKeyProvider.getKey((TemplateKeyProvider)provider);
        String value = sourceField != null ? (String) source.getState().getTemplates().get(sourceField) : null;
        if (value == null) {
            throw new ConditionException(strings[45]);
        }
        return fillTemplate(value, source.getSecondaryValues(), source.getVersion());
    }

    /**
     * Fills the template, then appends the version under the parameter name strings[2] through
     * appendParams. It returns null if any placeholder has no value, and throws
     * MalformedURLException if the filled text isn't a valid URL.
     */
    public static String fillTemplate(final String format, Map<String, Object> values, int version) throws MalformedURLException, UnsupportedEncodingException {
        final String url = fillTemplate(format, values);
        if (url == null){
            return null;
        }
        return appendParams(new URL(url), strings[2], Integer.toString(version)).toString();
    }

    /**
     * Replaces placeholders one at a time. Group 1 of the pattern is the lookup key into values,
     * and the value's toString is URL-encoded before it's inserted. A placeholder whose key is
     * absent from values, or maps to null, makes the whole result null rather than a partly filled
     * string.
     */
    static String fillTemplate(final String format, Map<String, Object> values) throws UnsupportedEncodingException {
        String template = format;
        final Pattern pattern = Pattern.compile(strings[66]);
        Matcher matcher = pattern.matcher(template);
        while (matcher.find()) {
            final String key = matcher.group(1);
            Object replacement = values.get(key);
            if(replacement == null){
                return null;
            }
            // Encoded with the charset named by strings[67]; an unsupported name throws
            // UnsupportedEncodingException out of fillTemplate.
            final String encoded = URLEncoder.encode(replacement.toString(), strings[67]);
            template = matcher.replaceFirst(encoded);
            // A fresh matcher is made for the new text, with its region starting just past the
            // inserted text, so the search resumes after the value that was just put in.
            final int nextEnd = matcher.start(0) + encoded.length();
            matcher = pattern.matcher(template);
            matcher.region(nextEnd, template.length());
        }
        return template;
    }

    /**
     * Builds a new URL from the original's text with the URL-encoded key and value appended, using
     * the charset names in strings[55] and strings[56]. The result is parsed again, so invalid
     * text throws MalformedURLException.
     */
    static URL appendParams(final URL original, final String key, final String value) throws UnsupportedEncodingException, MalformedURLException {
        String query = original.getQuery();
        String separator = query != null && query.length() != 0 ? "" : "";
        String params = separator + URLEncoder.encode(key.toString(), strings[55]);
        params += "" + URLEncoder.encode(value.toString(), strings[56]);
        return new URL(original.toString() + params);
    }

    /**
     * Public entry point for the template walk; the result is a HashSet, so it holds no duplicates
     * and has no defined order.
     */
    public Set<String> keysFor(final ConfigSnapshot2 source) throws ConditionException, MalformedURLException, UnsupportedEncodingException {
        final Set<String> values = new HashSet<String>();
        collectKeys(values, source);
        return values;
    }

    /**
     * Compiled once at class load from decode's output, after the strings table is filled; each
     * match it yields is passed to Integer.parseInt by compareVersions.
     */
    private static final Pattern numberPattern = Pattern.compile(decode(""));


    /**
     * Walks both strings' matches in step, compares them as ints and returns -1, 0 or 1 at the
     * first difference. If one string yields parts 1, 2 and the other 1, 2, 0, the result is 0; 1,
     * 10 against 1, 9 gives 1. The loop ends once both sides have run out.
     */
    static int compareVersions(final String v1, final String v2){
        Matcher v1matcher = numberPattern.matcher(v1);
        Matcher v2matcher = numberPattern.matcher(v2);
        boolean v1hasNextVersion = true;
        boolean v2hasNextVersion = true;

        while(v1hasNextVersion  || v2hasNextVersion) {

            // a missing part counts as 0
            v1hasNextVersion = v1matcher.find();
            int v1Part = 0;
            if (v1hasNextVersion) {
                // A match that doesn't fit in an int throws NumberFormatException, which
                // compareStrings catches.
                v1Part = Integer.parseInt(v1matcher.group());
            }

            v2hasNextVersion = v2matcher.find();
            int v2Part = 0;
            if (v2hasNextVersion) {
                v2Part = Integer.parseInt(v2matcher.group());
            }

            if ( v1Part < v2Part) {
                return -1;
            }

            if (v1Part>v2Part) {
                return 1;
            }
        }

        return 0;
    }


    /**
     * Scans the list for an entry equal to the source value and stops at the first hit. A null
     * entry or an unknown comparison sets the result to unknown, but a later match still wins:
     * ["b", null] against "a" gives null, while [null, "a"] gives true. NONE_EQUAL inverts a known
     * result, so unknown stays null.
     */
    private Boolean evaluateAnyEquals(final Object sourceObjectValue, boolean isVersion) {
        if (operator != ConditionOperator.LIST_OF_VALUES) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        final List<Object> listValues = (List<Object>) value;
        if (sourceObjectValue == null) {
            Log2.info(TAG, strings[65]);
            return null;
        }
        Log2.verboseGated(TAG, strings[58] + kindName(kind) + strings[64] + sourceObjectValue + strings[59] + listValues);
        Boolean anyEquals = false;
        for (final Object conditionObject : listValues) {
            if (conditionObject == null) {
                anyEquals = null;
                Log2.verboseGated(TAG, strings[62] + sourceObjectValue + strings[60]);
            } else if (sourceObjectValue.equals(conditionObject)) {
                // Exact match short-circuits to true
                anyEquals = true;
                Log2.verboseGated(TAG, strings[61] + sourceObjectValue + strings[63] + conditionObject);
                break;
            } else {
                // Use the existing comparison helper to get consistent semantics
                final Boolean equalEvaluation = compareObjects(sourceObjectValue, ConditionType.EQUALS, conditionObject, isVersion);
                // compareObjects lets Integer 5 match a list entry of Double 5.0, which equals
                // rejects, and compares strings case-insensitively or as versions. A null result
                // marks the outcome unknown, but the scan continues.
                if (equalEvaluation == null) {
                    anyEquals = null;
                } else if (equalEvaluation) {
                    anyEquals = true;
                    break;
                }
            }
        }
        if (anyEquals == null) {
            return null;
        }
        // Any type other than ANY_EQUALS and NONE_EQUAL gives null.
        if (kind == ConditionType.NONE_EQUAL) {
            return !anyEquals;
        } else if (kind == ConditionType.ANY_EQUALS) {
            return anyEquals;
        }
        return null;
    }

    /**
     * The source value is cast to Set<String> without a check, so the provider must supply one.
     * The stored set is copied before retainAll so the unmodifiable operand isn't touched. The
     * result is true when at least one string is shared, so an empty source set gives false.
     */
    private Boolean evaluateSetIntersects(final Object sourceObjectValue) {
        if (operator != ConditionOperator.SET_OF_VALUES) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        final Set<String> conditionValues = (Set<String>) value;
        if (sourceObjectValue == null) {
            Log2.info(TAG, strings[5]);
            return null;
        }
        Log2.verboseGated(TAG, strings[6] + kindName(kind) + strings[4] + sourceObjectValue + strings[7] + conditionValues);
        final Set<String> sourceValues = (Set<String>) sourceObjectValue;
        Set<String> intersection = new HashSet<String>(conditionValues);
        intersection.retainAll(sourceValues);
        return new Boolean(!intersection.isEmpty());
    }

    /**
     * Expects the provider to return a List of Map entries. It returns true at the first source
     * map for which the operand's AttributeSet.countMatches with DefaultOptions is at least 0; an
     * empty list gives false.
     */
    private Boolean evaluateListOfMaps(final Object sourceObjectValue) {
        if (operator != ConditionOperator.LIST_OF_MAPS) {
            throw new IllegalStateException();
        }
        if (kind != ConditionType.ANY_MAP_MATCHES) {
            Log2.warningGated(TAG, strings[87] + kind);
            return null;
        }
        if (value == null) {
            return null;
        }
        // Source value is a list of maps
        final Map<String, Object> conditionMap = (Map<String, Object>) value;
        final List<Map<String, Object>> sourceArray = (List<Map<String, Object>>)sourceObjectValue;
        if (sourceObjectValue == null) {
            Log2.info(TAG, strings[83]);
            return null;
        }
        Log2.verboseGated(TAG, strings[85] + kindName(kind) + strings[86] + sourceObjectValue + strings[84] + conditionMap);
        // The operand map is wrapped once and reused for every source map.
        AttributeSet conditionSet = new AttributeSet(conditionMap);
        for (final Map<String, Object> sourceMap : sourceArray) {
            AttributeSet sourceSet = new AttributeSet(sourceMap);
            if (conditionSet.countMatches(sourceSet, new DefaultOptions()) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Combines child results with three-valued logic, evaluating children in order and stopping
     * early. AND returns false at the first false child, else null if any child is unknown or a
     * null placeholder, else true: [true, null, false] gives false, and [true, null] gives null.
     * OR mirrors this with true.
     */
    private Boolean evaluateCombined(final ConfigSnapshot2 source) {
        if (operator != ConditionOperator.COMBINED) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        final List<Condition> subConditions = (List)value;
        // An empty child list is unknown rather than a vacuous true or false.
        if (subConditions.size() < 1) {
            Log2.debugGated(TAG, strings[40]);
            return null;
        }
        if (kind == ConditionType.AND) {
            Boolean combined = true;
            for (final Condition subCondition : subConditions) {
                if (subCondition == null) {
                    combined = null;
                } else {
                    final Boolean subResult = subCondition.evaluate(source);
                    if (subResult == null) {
                        combined = null;
                    } else if (!subResult) {
                        return false;
                    }
                }
            }
            return combined;
        }
        else if (kind == ConditionType.OR) {
            Boolean combined = false;
            for (final Condition subCondition : subConditions) {
                if (subCondition == null) {
                    combined = null;
                } else {
                    final Boolean subResult = subCondition.evaluate(source);
                    if (subResult == null) {
                        combined = null;
                    } else if (subResult) {
                        return true;
                    }
                }
            }
            return combined;
        } else if (kind == ConditionType.NOT) {
            // Exactly one sub-condition is expected
            if (subConditions.size() != 1) {
                Log2.error(TAG, strings[37]);
                return null;
            }
            final Condition subCondition = subConditions.get(0);
            if (subCondition == null) {
                return null;
            }
            final Boolean subResult = subCondition.evaluate(source);
            if (subResult == null) {
                return null;
            }
            return !subResult;
        }
        else if (kind == ConditionType.RESULT_UNKNOWN || kind == ConditionType.RESULT_KNOWN) {
            // RESULT_UNKNOWN is true exactly when the single child is a null placeholder or
            // evaluates to null, and RESULT_KNOWN is its opposite. Once the child count is right,
            // neither returns null.
            if (subConditions.size() != 1) {
                Log2.error(TAG, strings[39] + kindName(kind) + strings[38]);
                return null;
            }
            final Condition subCondition = subConditions.get(0);
            if (subCondition == null) {
                return kind == ConditionType.RESULT_UNKNOWN;
            }
            final Boolean subResult = subCondition.evaluate(source);
            if (subResult == null) {
                return kind == ConditionType.RESULT_UNKNOWN;
            }
            return kind != ConditionType.RESULT_UNKNOWN;
        }
        return null;
    }

    /**
     * Here value is a property name, or a type name for TYPE_EXISTS and TYPE_DOES_NOT_EXIST,
     * checked against the Resolver. A property whose lookup returns null or throws counts as
     * having no value even though it exists. When value isn't a String, the negative types are
     * true and the positive ones false.
     */
    private Boolean evaluateStringValue(final Resolver properties) {
        if (value != null && value instanceof String) {
            if (kind == ConditionType.PROPERTY_HAS_NO_VALUE) {
                return lookupValue((String)value, properties) == null;
            }
            if (kind == ConditionType.PROPERTY_HAS_VALUE) {
                return lookupValue((String) value, properties) != null;
            }
            if (kind == ConditionType.PROPERTY_EXISTS) {
                return hasKey((String) value, properties);
            }
            if (kind == ConditionType.PROPERTY_DOES_NOT_EXIST) {
                return !hasKey((String) value, properties);
            }
            if (kind == ConditionType.TYPE_EXISTS) {
                // TYPE_EXISTS asks whether the text names a known ConditionType, via parseKind,
                // which logs unknown names.
                return parseKind((String)value) != ConditionType.UNKNOWN;
            }
            if (kind == ConditionType.TYPE_DOES_NOT_EXIST) {
                return parseKind((String)value) == ConditionType.UNKNOWN;
            }
            Log2.warning(TAG, strings[30] + kindName(kind));
            return null;
        } else if (kind == ConditionType.PROPERTY_HAS_NO_VALUE || kind == ConditionType.PROPERTY_DOES_NOT_EXIST || kind == ConditionType.TYPE_DOES_NOT_EXIST) {
            return true;
        } else if (kind == ConditionType.PROPERTY_HAS_VALUE || kind == ConditionType.PROPERTY_EXISTS || kind == ConditionType.TYPE_EXISTS) {
            return false;
        } else {
            Log2.warning(TAG, strings[29] + kindName(kind));
            return null;
        }
    }

    /**
     * Serves only the provider-based operators; calling it for COMBINED or STRING_VALUE throws
     * IllegalStateException. A null provider yields null without the hook. A provider that returns
     * null has onValueMissing called on every resolve, so it can fire from both evaluate and
     * toJsonWithContext.
     */
    private Object resolveValue(final ConfigSnapshot2 source) {

        if (operator != ConditionOperator.VALUE && operator != ConditionOperator.LIST_OF_VALUES && operator != ConditionOperator.LIST_OF_MAPS && operator != ConditionOperator.SET_OF_VALUES) {
            throw new IllegalStateException(strings[57]);
        }
        if (provider == null) {
            return null;
        }
        final Object value = provider.getValue(source);
        if (value == null) {
            provider.onValueMissing();
        }
        return value;
    }

    /**
     * Returns null for an absent key, for a Resolver.get that returns null, and for one that
     * throws a RuntimeException, so callers can't tell these cases apart.
     */
    private static Object lookupValue(final String propertyName, final Resolver properties) {
        if (!hasKey(propertyName, properties)) {
            return null;
        }
        try {
            final Object value = properties.get(propertyName);
            if (value == null) {
                Log2.debugGated(TAG, strings[54] + propertyName);
            }
            return value;
        } catch (final RuntimeException e) {
            Log2.error(TAG, strings[52] + propertyName, e);
            Log2.debugGated(TAG, strings[53] + propertyName);
            return null;
        }
    }

    /**
     * Logs a debug message when the Resolver lacks the key.
     */
    private static boolean hasKey(final String propertyName, final Resolver properties) {
        boolean hasKey = properties.has(propertyName);
        if (!hasKey) {
            Log2.debugGated(TAG, strings[0] + propertyName + strings[1]);
        }
        return hasKey;
    }

    /**
     * Logs each unknown name and returns the UNKNOWN result as is; fromJson then maps it to
     * INVALID through operatorFor.
     */
    static ConditionType parseKind(final String conditionType) {
        final ConditionType kind = ConditionType.fromString(conditionType);
        if (kind == ConditionType.UNKNOWN) {
            Log2.warningGated(TAG, strings[89] + conditionType + strings[88]);
        }
        return kind;
    }

    /**
     * kind must be non-null; UNKNOWN is still named, after a warning.
     */
    static String kindName(final ConditionType kind) {
        if (kind == ConditionType.UNKNOWN) {
            Log2.warning(TAG, strings[28] + kind + strings[27]);
        }
        return kind.toString();
    }



    /**
     * Types missing from the table, UNKNOWN among them, map to INVALID with a warning. fromJson
     * then keeps the raw operand, and evaluate returns null.
     */
    static ConditionOperator operatorFor(final ConditionType kind) {
        if (operatorsByType.containsKey(kind)) {
            return operatorsByType.get(kind);
        }
        Log2.warning(TAG, strings[50] + kind + strings[49]);
        return ConditionOperator.INVALID;
    }

    /**
     * Maps each supported type to the operator that decides the operand's stored shape and its
     * evaluator. It is filled in the static block below and only read afterward; a type added here
     * also needs handling in that operator's evaluator, or it evaluates to null.
     */
    private static final Map<ConditionType, ConditionOperator> operatorsByType = new HashMap<ConditionType, ConditionOperator>();
    static {
        operatorsByType.put(ConditionType.EQUALS, ConditionOperator.VALUE);
        operatorsByType.put(ConditionType.NOT_EQUALS, ConditionOperator.VALUE);
        operatorsByType.put(ConditionType.MATCHES, ConditionOperator.VALUE);
        operatorsByType.put(ConditionType.DOES_NOT_MATCH, ConditionOperator.VALUE);
        operatorsByType.put(ConditionType.GREATER_THAN, ConditionOperator.VALUE);
        operatorsByType.put(ConditionType.GREATER_THAN_OR_EQUAL, ConditionOperator.VALUE);
        operatorsByType.put(ConditionType.LESS_THAN, ConditionOperator.VALUE);
        operatorsByType.put(ConditionType.LESS_THAN_OR_EQUAL, ConditionOperator.VALUE);
        operatorsByType.put(ConditionType.BOOLEAN, ConditionOperator.VALUE);
        operatorsByType.put(ConditionType.ANY_MAP_MATCHES, ConditionOperator.LIST_OF_MAPS);
        operatorsByType.put(ConditionType.ANY_EQUALS, ConditionOperator.LIST_OF_VALUES);
        operatorsByType.put(ConditionType.NONE_EQUAL, ConditionOperator.LIST_OF_VALUES);
        operatorsByType.put(ConditionType.SET_INTERSECTS, ConditionOperator.SET_OF_VALUES);
        operatorsByType.put(ConditionType.AND, ConditionOperator.COMBINED);
        operatorsByType.put(ConditionType.OR, ConditionOperator.COMBINED);
        operatorsByType.put(ConditionType.NOT, ConditionOperator.COMBINED);
        operatorsByType.put(ConditionType.RESULT_UNKNOWN, ConditionOperator.COMBINED);
        operatorsByType.put(ConditionType.RESULT_KNOWN, ConditionOperator.COMBINED);
        operatorsByType.put(ConditionType.PROPERTY_HAS_NO_VALUE, ConditionOperator.STRING_VALUE);
        operatorsByType.put(ConditionType.PROPERTY_HAS_VALUE, ConditionOperator.STRING_VALUE);
        operatorsByType.put(ConditionType.PROPERTY_EXISTS, ConditionOperator.STRING_VALUE);
        operatorsByType.put(ConditionType.PROPERTY_DOES_NOT_EXIST, ConditionOperator.STRING_VALUE);
        operatorsByType.put(ConditionType.TYPE_EXISTS, ConditionOperator.STRING_VALUE);
        operatorsByType.put(ConditionType.TYPE_DOES_NOT_EXIST, ConditionOperator.STRING_VALUE);
    }

}
