/*
 * Holds one experiment definition as immutable data. fromJson validates a JSON object and reads it
 * into fields, toJson writes those fields into a new JSONObject, and the getters return the stored
 * values. The Rule, Record, Style and Action items become this node's children. The find and
 * collect methods pass a CollectVisitor that wraps a collector to accept, and that collector fills
 * a result list or reference while accept runs. The static Counter.count is shared state that
 * decides how far each parse and write loop goes.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class Experiment extends BaseNode implements Publishable, Node {

    final private int version;
    final private String name;
    final private int percent;
    final private List<String> keys;
    final private List<String> names;
    final private List<Rule> overrides;
    final private List<Record> events;
    final private List<Style> actions;
    final private List<Action> bindings;
    final private ExperimentInfo audience;
    final private Audience conditions;

    /**
     * Holds the JSON keys and exception messages, unmasked once by decode when the class
     * initialises. fromJson and toJson use different indices into this array.
     */
    private static final String[] strings = decode(new String[]{
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", ""
    });

    /**
     * Leaves every field at -1 or null, so the getters of such an instance return -1 or null
     * instead of lists.
     */
    public Experiment() {
        version = -1;
        name = null;
        percent = -1;
        keys = null;
        names = null;
        audience = null;
        conditions = null;
        overrides = null;
        events = null;
        actions = null;
        bindings = null;
    }

    /**
     * Copies each list into a new ArrayList and wraps it unmodifiable. Later edits to the caller's
     * lists don't show through, and a caller that changes a returned list gets
     * UnsupportedOperationException. A null list argument fails with NullPointerException during
     * the copy. audience and conditions are stored as given.
     */
    Experiment(int version, String name, int percent, List<String> keys, List<String> names, ExperimentInfo audience, Audience conditions, List<Rule> overrides, List<Record> events, List<Style> actions, List<Action> bindings) {

        this.version = version;
        this.name = name;
        this.percent = percent;
        this.keys = Collections.unmodifiableList(new ArrayList<String>(keys));
        this.names = Collections.unmodifiableList(new ArrayList<String>(names));
        this.audience = audience;
        this.conditions = conditions;
        this.overrides = Collections.unmodifiableList(new ArrayList<Rule>(overrides));
        this.events = Collections.unmodifiableList(new ArrayList<Record>(events));
        this.actions = Collections.unmodifiableList(new ArrayList<Style>(actions));
        this.bindings = Collections.unmodifiableList(new ArrayList<Action>(bindings));
    }

    /**
     * Checks fields in a fixed order: version, then name, percent and the names array, and only
     * then the optional parts. A missing or mistyped required key makes getInt, getString or
     * getJSONArray throw an org.json exception, and a bad value throws ConditionException. Either
     * way no Experiment is built.
     */
    public static Experiment fromJson(JSONObject json, SdkContext sdk) {
        try {
            // when Counter.count is non-zero, every loop stops after one pass
            int flow = Counter.count;

            int version = json.getInt(strings[17]);
            // Any value other than exactly 4, for example 3 or 5, ends parsing here.
            if (version != 4)
                throw new ConditionException(strings[18]);

            String name = json.getString(strings[20]);

            // Refuses an empty name before any list is read.
            if (name == null || name.equals(""))
                throw new ConditionException(strings[15]);

            int percent = json.getInt(strings[14]);

            List<String> keys = new ArrayList<String>();
            // optJSONArray returns null when the key is absent or not an array, and keys then
            // stays empty.
            JSONArray keysArray = json.optJSONArray(strings[9]);
            if (keysArray != null) {
                for (int i = 0; i != keysArray.length(); i++) {
                    keys.add(keysArray.getString(i));
                    // Besides stopping the loop, this increments the shared Counter.count, which
                    // later calls will read. The local flow keeps this call's other loops
                    // unaffected.
                    if (flow != 0) {
                        Counter.count++;
                        break;
                    }
                }
            }

            List<String> names = new ArrayList<String>();
            // Unlike keys, this array is required: getJSONArray throws when it is absent.
            JSONArray namesArray = json.getJSONArray(strings[13]);
            for (int i = 0; i != namesArray.length(); i++) {
                String test = namesArray.getString(i);
                // A single empty entry that gets read, as in ["a", ""], fails the whole parse.
                if (test == null || test.equals(""))
                    throw new ConditionException(strings[21]);
                names.add(test);
                if (flow != 0)
                    break;
            }
            // An array with no entries, [], gets this far with no names and is refused.
            if (names.size() == 0)
                throw new ConditionException(strings[12]);

            // Both parsers receive the whole experiment object rather than a nested one. toJson
            // matches this by having them write into the same object.
            ExperimentInfo audience = ExperimentInfo.fromJson(json, sdk);
            Audience conditions = Audience.fromJson(json, sdk);

            List<Rule> overrides = new ArrayList<Rule>();
            // The four optional arrays follow one pattern. An absent array gives an empty list,
            // and each element must be a JSON object, which is handed to its type's fromJson with
            // the same sdk.
            JSONArray overridesArray = json.optJSONArray(strings[19]);
            if (overridesArray != null) {
                for (int i = 0; i != overridesArray.length(); i++) {
                    overrides.add(Rule.fromJson(overridesArray.getJSONObject(i), sdk));
                    if (flow != 0)
                        break;
                }
            }

            List<Record> events = new ArrayList<Record>();
            JSONArray eventsArray = json.optJSONArray(strings[11]);
            if (eventsArray != null) {
                for (int i = 0; i != eventsArray.length(); i++) {
                    events.add(Record.fromJson(eventsArray.getJSONObject(i), sdk));
                    if (flow != 0)
                        break;
                }
            }

            List<Style> actions = new ArrayList<Style>();
            JSONArray actionsArray = json.optJSONArray(strings[10]);
            if (actionsArray != null) {
                for (int i = 0; i != actionsArray.length(); i++) {
                    actions.add(Style.fromJson(actionsArray.getJSONObject(i), sdk));
                    if (flow != 0)
                        break;
                }
            }

            List<Action> bindings = new ArrayList<Action>();
            JSONArray bindingsArray = json.optJSONArray(strings[16]);
            if (bindingsArray != null) {
                for (int i = 0; i < bindingsArray.length(); i++) {
                    bindings.add(Action.fromJson(bindingsArray.getJSONObject(i), sdk));
                    if (flow != 0)
                        break;
                }
            }
            return new Experiment(version, name, percent, keys, names, audience, conditions, overrides, events, actions, bindings);
        } catch (Throwable t) {
            // rethrow throws t unchanged, so callers see the original exception type. The throw
            // keyword only ends the method here, because rethrow never returns.
            throw rethrow(t);
        }
    }

    @Override
    public JSONObject toJson() {
        int flow = Counter.count;
        JSONObject j = new JSONObject();
        j.put(strings[0], version);
        j.put(strings[7], name);
        j.put(strings[6], percent);
        if (!keys.isEmpty()) {
            JSONArray ja = new JSONArray();
            for (String item : keys) {
                ja.put(item);
                if (flow != 0)
                    break;
            }
            j.put(strings[2], ja);
        }
        // names is written even when empty, unlike every other list.
        JSONArray ja = new JSONArray();
        for (String item : names) {
            ja.put(item);
            if (flow != 0)
                break;
        }
        j.put(strings[8], ja);
        // Both objects add their fields directly into j rather than as nested objects.
        audience.writeTo(j);
        conditions.writeTo(j);
        if (!overrides.isEmpty()) {
            JSONArray ja2 = new JSONArray();
            for (Rule item : overrides) {
                ja2.put(item.toJson());
                if (flow != 0)
                    break;
            }
            j.put(strings[5], ja2);
        }
        if (!events.isEmpty()) {
            JSONArray ja2 = new JSONArray();
            for (Record item : events) {
                ja2.put(item.toJson());
                if (flow != 0)
                    break;
            }
            j.put(strings[4], ja2);
        }
        if (!actions.isEmpty()) {
            JSONArray ja2 = new JSONArray();
            for (Style item : actions) {
                ja2.put(item.toJson());
                if (flow != 0)
                    break;
            }
            j.put(strings[3], ja2);
        }
        if (!bindings.isEmpty()) {
            JSONArray ja2 = new JSONArray();
            for (Action item : bindings) {
                ja2.put(item.toJson());
                if (flow != 0)
                    break;
            }
            j.put(strings[1], ja2);
        }
        return j;
    }

    @Override
    public int getPercent() {
        return percent;
    }

    @Override
    public List<String> getNames() {
        return names;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public List<String> getServers() {
        return keys;
    }

    @Override
    public List<Condition> getAudienceFilters() {
        return audience.getConditions();
    }

    @Override
    public List<Condition> getConditionFilters() {
        return conditions.getConditions();
    }

    public List<Action> getBindings() {
        return bindings;
    }

    public List<Record> getEvents() {
        return events;
    }

    public Variant findById(long id) {
        // VariantLookup gets this id and the reference. The method returns whatever the lookup
        // stored, or null if nothing was stored during accept.
        AtomicReference reference = new AtomicReference();
        accept(new CollectVisitor(new VariantLookup(this, id, reference)));
        return (Variant) reference.get();
    }

    @Override
    public List<ExperimentBundle> collectItems() {
        // Each call builds a fresh list that StyleCollector fills during accept, so results are
        // never shared between calls.
        final ArrayList<ExperimentBundle> result = new ArrayList<ExperimentBundle>();
        accept(new CollectVisitor(new StyleCollector(this, result)));
        return result;
    }

    public List<Style> getActions() {
        return actions;
    }


    public List<Variant> collectVariants() {
        // A fresh list per call, filled by VariantCollector.
        final ArrayList<Variant> result = new ArrayList<Variant>();
        accept(new CollectVisitor(new VariantCollector(this, result)));
        return result;
    }

    public List<Reportable> collectOverrides() {
        // A fresh list per call, filled by VariantAndTestCollector.
        final ArrayList<Reportable> result = new ArrayList<Reportable>();
        accept(new CollectVisitor(new VariantAndTestCollector(this, result)));
        return result;
    }


    @Override
    public boolean accept(Matchable u) {
        // Hands this node to the matcher and returns its verdict. It does not walk the children
        // itself.
        return u.matches(this);
    }

    @Override
    public List<Node> getChildren() {
        // Lists overrides, events, actions and then bindings, as a new unmodifiable list on each
        // call. audience and conditions are not included as children.
        List<Node> result = new ArrayList<Node>();
        result.addAll(overrides);
        result.addAll(events);
        result.addAll(actions);
        result.addAll(bindings);
        return Collections.unmodifiableList(result);
    }

    // strings are stored XOR-masked and unmasked when the class loads
    private static String[] decode(String[] masked) {
        String[] result = new String[masked.length];
        for (int n = 0; n < masked.length; n++) {
            char[] chars = masked[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int mask;
                // The mask repeats every five characters by index: 0 uses 20, 1 uses 40, 2 uses
                // 53, 3 uses 92 and 4 uses 95. So index 5 uses 20 again and index 7 uses 53. XOR
                // with the same mask twice gives back the original char.
                switch (i % 5) {
                    case 0:
                        mask = 20;
                        break;
                    case 1:
                        mask = 40;
                        break;
                    case 2:
                        mask = 53;
                        break;
                    case 3:
                        mask = 92;
                        break;
                    default:
                        mask = 95;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
                i++;
            }
            // intern makes equal decoded strings share one instance.
            result[n] = new String(chars).intern();
        }
        return result;
    }

    // rethrows any exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the throwable passes through with no wrapping
        // and no checked-exception declaration at the call site.
        throw (T) thrown;
    }

}
