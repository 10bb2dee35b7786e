// Stand-in for the host platform's start of a form: the project's runner. It plays a script (JSON) the way the host would run the
// plug-ins and prints what changed after each step.
//
// Java API (for tests):
//   Runner r = Runner.fromJson(String script)     // Store.reset(), then the script's "data", "user", "org", "now" (nothing is opened)
//   r.openForm(formId) / r.openForm(formId, pk) / r.openForm(formId, pk, params) / r.openCopy(formId, pk)
//   r.openList(formId) / r.openList(formId, params) // list plug-ins of the form file ("listPlugins")
//   r.convert(source, target, ids)                // List<DynamicObject> targets, saved
//   r.importRows(formId, rows)                    // List<Runner.ImportResult>
//   r.run()                                       // opens what the script names ("form"/"pk"/"copy"/"params", "list", "convert",
//                                                 // "import") and plays its "steps"
//   r.play(String stepJson)                       // one step object, or an array of steps; returns r
//   r.view()   -> kd.bos.mvc.form.FormView        // (a kd.bos.mvc.list.ListView after openList: r.list())
//   r.model()  -> kd.bos.mvc.bill.BillModel       // r.value(field) / r.value(field, row) read it
//   r.output() -> List<String>                    // what was printed so far
// What the view records (FormView): notifications() [Notice kind tip|error|success|message, text], confirms() [Confirm message, detail,
//   options, callBackId(), customValue], shownForms() [FormShowParameter: BillShowParameter / ListShowParameter / ReportShowParameter],
//   f7s() [F7 field, row, entity, parameter, cancelled, filters(), candidates()], operations() [Operation key, cancelled, result],
//   lastOperationResult(), saved() [bills written by its operations], enabled(key) / enabled(key, row) / visible(key) / mustInput(key)
//   [last state set, null if never], clientCalls() ["key.method[args]"], updatedViews() [what updateView redrew: "key", "key[row]",
//   the form id for the whole form; printed "redraw key"], stateChanges() [printed "enable key[row] false", "visible key true",
//   "mustinput key true" when a state changes], returnedData(), isClosed(), getPageCache(). Records written by the save services
//   and the app logs are printed too ("saved entity pk", "log entity operation: message").
//   ListView adds rows(), filters(), orderBy(), filterColumns(), billList().
// Script steps: {"set": field, "value": v, "row": r?} ({"set": field, "rows": [..], "value": [..]}: a paste, one change event)
//   {"addRow": entry, "count": n?} {"insertRow": entry, "row": r}
//   {"deleteRow": entry, "rows": [..]} {"rowClick": entry, "row": r | "rows": [..], "field": f?, "double": true?} {"f7": field, "row": r?, "pick": pk?}
//   {"click": itemKey, "toolbar": key?, "op": opKey?} {"button": key} {"op": key, "entry": entryKey?, "option": {name: value}?}
//   {"confirm": callBackId, "result": "Yes"|"No"|"OK"|"Cancel"} {"close": actionId, "data": {..} | "rows": [pks]}
//   {"closeForm": true} (beforeClosed; changed values ask to save: a confirm "closecheck", the form stays open)
//   {"dialog": actionId} opens the form the current view last showed with that close callback and plays the next steps in it; when
//   it closes, what it returned (returnDataToParent) reaches the closedCallBack of the parent's plug-in and the parent is current again.
//   {"link": field, "row": r} (entry hyperlink on a form, column link on a list) {"select": [pk | [pk, entryPk]]} {"filter": {field: value}}
// Values in steps: whole numbers are longs, fractions decimals; a base-data field is set by pk.
// Opening a form: initialize, registerListener, preOpenForm, then afterCreateNewData (no change events) / the stored record /
//   afterCopyData (a copy starts new: billstatus A, closestatus A, no billno), then beforeBindData, the entry grids' data bind, afterBindData. "op": beforeDoOperation (any may cancel) → save
//   stores the bill, submit / audit set billstatus B / C and store it, bizclose / bizunclose set closestatus B / A and store it, with "entry": newentry/addrow, insertentry, deleteentry/deleterow
//   (selected rows), batchfillentry (focused field downwards); new shows a new bill; refresh reloads the stored bill; other keys just succeed → afterDoOperation. On a list, submit / audit /
//   delete act on the selected records. "click": beforeItemClick (any may cancel) then itemClick on every plug-in, then its "op".
// Form file keys read here: "plugins", "listPlugins", "convertPlugins", "filterColumns" (list filter panel fields),
// "opPlugins" ({opKey: [server plug-ins]}: beginOperationTransaction on the bill before the operation, with its operate option),
// "listEntry" (the entry whose rows a list shows), "controls", "defaults" and "newRows" (a new bill's values and empty rows); EntityMeta builds
// the entity type from "kind", "appId", "fields" and "entries".
// Tokens in "defaults": "@org", "@user" (the context's), "@today" (the date of the clock, "now"); field kinds: EntityMeta's header.
package kd.bos.runner;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryEngine;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Runner {
    /** One imported source row: imported (with the new bill's pk) or rejected with the plug-ins' messages. */
    public record ImportResult(int row, boolean ok, Object pk, List<String> messages) {
        @Override
        public String toString() {
            return "import row " + row + ": " + (ok ? "ok " + pk : "failed " + messages);
        }
    }

    private final JSONObject script;
    private FormView view;
    private final List<String> output = new ArrayList<>();
    private Map<String, String> snapshot = new LinkedHashMap<>();
    private final Map<String, Integer> seen = new HashMap<>();
    private final Deque<Frame> parents = new ArrayDeque<>();
    private int servicesSeen;
    private int logsSeen;

    // A view that opened a dialog, with what was printed of it.
    private record Frame(FormView view, String actionId, Map<String, String> snapshot, Map<String, Integer> seen, String snapshotList) {
    }

    private Runner(JSONObject script) {
        this.script = script;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: Runner <script.json>");
            System.exit(2);
        }
        Runner r = fromJson(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        try {
            r.run();
        } finally {
            for (String line : r.output) {
                System.out.println(line);
            }
        }
    }

    /** A runner on a script: the store is reset and filled from the script's data; the context gets its user, org and now. */
    @SuppressWarnings("unchecked")
    public static Runner fromJson(String scriptJson) {
        JSONObject script = JSON.parseObject(scriptJson);
        Store.reset();
        Store.loadScript((Map<String, Object>) plain(script));
        return new Runner(script);
    }

    // ---- opening ----

    /** Opens the script's form, list, conversion or import, then plays its steps. */
    public Runner run() {
        if (script.containsKey("convert")) {
            JSONObject c = script.getJSONObject("convert");
            List<Object> ids = new ArrayList<>();
            for (Object id : c.getJSONArray("ids")) {
                ids.add(plain(id));
            }
            convert(c.getString("source"), c.getString("target"), ids);
        } else if (script.containsKey("import")) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object o : script.getJSONArray("import")) {
                rows.add(asMap(plain(o)));
            }
            importRows(script.getString("form"), rows);
        } else if (script.containsKey("list")) {
            openList(script.getString("list"), asMap(plain(script.get("params"))));
        } else if (script.containsKey("copy")) {
            openCopy(script.getString("form"), plain(script.get("copy")));
        } else if (script.containsKey("form")) {
            openForm(script.getString("form"), plain(script.get("pk")), asMap(plain(script.get("params"))));
        }
        JSONArray steps = script.getJSONArray("steps");
        if (steps != null) {
            for (Object step : steps) {
                play((JSONObject) step);
            }
        }
        return this;
    }

    public Runner openForm(String formId) {
        return openForm(formId, null, null);
    }

    public Runner openForm(String formId, Object pk) {
        return openForm(formId, pk, null);
    }

    /** Opens a bill (new when pk is null, else the stored record) with custom parameters. */
    public Runner openForm(String formId, Object pk, Map<String, Object> params) {
        view = new FormView(formId, FormView.billParameter(formId, pk, params), FormView.pluginNames(formId, "plugins"));
        startReport("open " + formId + (pk == null ? "" : " " + pk));
        view.open(pk, false);
        report();
        return this;
    }

    /** Opens a copy of a stored record (afterCopyData instead of afterCreateNewData). */
    public Runner openCopy(String formId, Object pk) {
        view = new FormView(formId, FormView.billParameter(formId, null, null), FormView.pluginNames(formId, "plugins"));
        startReport("copy " + formId + " " + pk);
        view.open(pk, true);
        report();
        return this;
    }

    /** Opens the list of an entity with the form file's "listPlugins". */
    public Runner openList(String formId) {
        return openList(formId, null);
    }

    /** Opens the list of an entity with custom parameters. */
    public Runner openList(String formId, Map<String, Object> params) {
        ListView list = new ListView(formId, FormView.pluginNames(formId, "listPlugins"));
        if (params != null) {
            list.getFormShowParameter().getCustomParams().putAll(params);
        }
        view = list;
        startReport("list " + formId);
        list.openList();
        report();
        return this;
    }

    // ---- conversion ----

    /** The conversion service on whole source records (all rows), then the targets are saved. */
    public List<DynamicObject> convert(String source, String target, List<Object> ids) {
        Map<Object, Collection<Object>> billRows = new LinkedHashMap<>();
        for (Object id : ids) {
            billRows.put(id, null);
        }
        List<DynamicObject> targets = ConvertServiceHelper.convert(source, target, billRows, null);
        output.add("convert " + source + " " + ids + " -> " + target);
        for (DynamicObject t : targets) {
            Store.put(t);
            printRecord(t);
        }
        return targets;
    }

    // ---- import ----

    /**
     * Imports source rows into new bills of the form: initImportData once (source: the model), then per row beforeImportData (a
     * cancel rejects the row with its messages), new data (the form's defaults, afterCreateNewData), the row's values (no change
     * events; entries as lists of row maps, base data by pk or by a map such as {"number": "C001"} / {"importprop": "number",
     * "number": "C001"}), afterImportData (unless turned off; a cancel rejects the row), and the bill is saved.
     */
    public List<ImportResult> importRows(String formId, List<Map<String, Object>> rows) {
        view = new FormView(formId, FormView.billParameter(formId, null, null), FormView.pluginNames(formId, "plugins"));
        startReport("import " + formId + " " + rows.size() + " rows");
        // The platform hands the plug-ins each source row as a fastjson JSONObject (entries as JSONArrays of JSONObjects).
        List<ImportResult> importResults = new ArrayList<>();
        List<Map<String, Object>> sources = new ArrayList<>();
        for (Map<String, Object> source : rows) {
            sources.add((JSONObject) JSON.toJSON(source));
        }
        rows = sources;
        BillModel model = view.getBillModel();
        view.registerPlugins();
        InitImportDataEventArgs init = new InitImportDataEventArgs(model, rows);
        for (AbstractFormPlugin p : view.getPlugins()) {
            p.initImportData(init);
        }
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = rows.get(i);
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(model, row);
            for (AbstractFormPlugin p : view.getPlugins()) {
                p.beforeImportData(before);
            }
            if (before.isCancel()) {
                List<String> messages = new ArrayList<>(before.getCancelMessages());
                if (before.getCancelMessage() != null) {
                    messages.add(before.getCancelMessage());
                }
                importResults.add(new ImportResult(i, false, null, messages));
                continue;
            }
            model.createNewData();
            view.applyNewDefaults(false);
            EventObject created = new EventObject(model);
            model.beginInit();
            for (AbstractFormPlugin p : view.getPlugins()) {
                p.afterCreateNewData(created);
            }
            try {
                fill(model, row);
            } finally {
                model.endInit();
            }
            if (before.isFireAfterImportData()) {
                ImportDataEventArgs after = new ImportDataEventArgs(model);
                for (AbstractFormPlugin p : view.getPlugins()) {
                    p.afterImportData(after);
                }
                if (after.isCancel()) {
                    importResults.add(new ImportResult(i, false, null, after.getCancelMessages()));
                    continue;
                }
            }
            DynamicObject bill = model.getDataEntity();
            Store.put(bill);
            view.saved().add(bill);
            importResults.add(new ImportResult(i, true, bill.getPkValue(), new ArrayList<>()));
        }
        for (ImportResult r : importResults) {
            output.add(r.toString());
        }
        for (DynamicObject bill : view.saved()) {
            printRecord(bill);
        }
        seen.put("saved", view.saved().size());
        reportRecordings();
        return importResults;
    }

    private void printRecord(DynamicObject bill) {
        output.add(savedLine(bill));
        for (Map.Entry<String, String> e : flatten(bill).entrySet()) {
            if (!e.getValue().isEmpty()) {
                output.add("  " + e.getKey() + " = " + e.getValue());
            }
        }
    }

    private static void fill(BillModel model, Map<String, Object> row) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            if (model.isEntry(key) && v instanceof List) {
                for (Object item : (List<?>) v) {
                    int r = model.createNewEntryRow(key);
                    for (Map.Entry<String, Object> f : asMap(item).entrySet()) {
                        IDataEntityProperty p = model.getProperty(f.getKey());
                        if (model.isEntry(f.getKey()) && f.getValue() instanceof List) {
                            // sub-entry rows of this row
                            model.setEntryCurrentRowIndex(key, r);
                            fill(model, Map.of(f.getKey(), f.getValue()));
                        } else if (p != null && model.isEntry(key) && key.equals(model.getEntryKeyOf(f.getKey()))) {
                            model.setValue(f.getKey(), importValue(p, f.getValue()), r);
                        }
                    }
                }
            } else if (model.getDataEntityType().getProperty(key) != null && !"id".equals(key)) {
                model.setValue(key, importValue(model.getDataEntityType().getProperty(key), v));
            }
        }
    }

    // A base-data value given as a map is looked up by its import property (or id / number / name).
    private static Object importValue(IDataEntityProperty p, Object v) {
        if (!(p instanceof BasedataProp) || !(v instanceof Map)) {
            return v;
        }
        Map<?, ?> m = (Map<?, ?>) v;
        if (m.get("id") != null) {
            return m.get("id");
        }
        String prop = m.get("importprop") != null ? String.valueOf(m.get("importprop")) : m.containsKey("number") ? "number" : "name";
        List<DynamicObject> found = QueryEngine.records(((BasedataProp) p).getBaseEntityId(),
                new QFilter[] {new QFilter(prop, "=", m.get(prop))}, null);
        return found.isEmpty() ? null : found.get(0).getPkValue();
    }

    // ---- steps ----

    public Runner play(String stepJson) {
        Object parsed = JSON.parse(stepJson);
        if (parsed instanceof JSONArray) {
            for (Object step : (JSONArray) parsed) {
                play((JSONObject) step);
            }
        } else {
            play((JSONObject) parsed);
        }
        return this;
    }

    private void play(JSONObject step) {
        if (view == null) {
            throw new IllegalStateException("nothing is open");
        }
        startReport("> " + step.toJSONString());
        BillModel model = view.getBillModel();
        if (step.containsKey("set")) {
            String field = step.getString("set");
            Object value = plain(step.get("value"));
            if (step.containsKey("rows")) {
                model.setValues(field, (List<Object>) value, rows(step));
            } else if (step.containsKey("row")) {
                model.setValue(field, value, step.getIntValue("row"));
            } else {
                model.setValue(field, value);
            }
        } else if (step.containsKey("addRow")) {
            int count = step.containsKey("count") ? step.getIntValue("count") : 1;
            for (int i = 0; i < count; i++) {
                model.createNewEntryRow(step.getString("addRow"));
            }
        } else if (step.containsKey("insertRow")) {
            model.insertEntryRow(step.getString("insertRow"), step.getIntValue("row"));
        } else if (step.containsKey("deleteRow")) {
            model.deleteEntryRows(step.getString("deleteRow"), rows(step));
        } else if (step.containsKey("rowClick")) {
            view.rowClick(step.getString("rowClick"), rows(step), step.getBooleanValue("double"), step.getString("field"));
        } else if (step.containsKey("f7")) {
            FormView.F7 f7 = view.openF7(step.getString("f7"), step.containsKey("row") ? step.getIntValue("row") : -1);
            if (step.containsKey("pick") && !f7.cancelled()) {
                Object pick = plain(step.get("pick"));
                if (containsPk(f7.candidates(), pick)) {
                    if (f7.row() >= 0) {
                        model.setValue(f7.field(), pick, f7.row());
                    } else {
                        model.setValue(f7.field(), pick);
                    }
                } else {
                    output.add("  f7 " + f7.field() + ": " + pick + " is not offered");
                }
            }
        } else if (step.containsKey("click")) {
            boolean done = view.clickItem(step.getString("click"), step.getString("toolbar"));
            if (!done) {
                output.add("click " + step.getString("click") + " cancelled");
            } else if (step.containsKey("op")) {
                view.invokeOperation(step.getString("op"), step.getString("entry"), null);
            }
        } else if (step.containsKey("button")) {
            view.clickButton(step.getString("button"));
        } else if (step.containsKey("op")) {
            Map<String, String> option = null;
            if (step.getJSONObject("option") != null) {
                option = new HashMap<>();
                for (Map.Entry<String, Object> e : step.getJSONObject("option").entrySet()) {
                    option.put(e.getKey(), String.valueOf(e.getValue()));
                }
            }
            view.invokeOperation(step.getString("op"), step.getString("entry"), option);
        } else if (step.containsKey("confirm")) {
            String result = step.containsKey("result") ? step.getString("result") : "Yes";
            view.answerConfirm(step.getString("confirm"), MessageBoxResult.valueOf(result));
        } else if (step.containsKey("close")) {
            Object data = plain(step.get("data"));
            if (step.containsKey("rows")) {
                ListSelectedRowCollection rows = new ListSelectedRowCollection();
                for (Object o : step.getJSONArray("rows")) {
                    rows.add(selectedRow(plain(o)));
                }
                data = rows;
            }
            view.closeShownForm(step.getString("close"), data);
        } else if (step.containsKey("dialog")) {
            openDialog(step.getString("dialog"));
        } else if (step.containsKey("closeForm")) {
            if (!view.closeForm()) {
                output.add("  not closed");
            }
        } else if (step.containsKey("link")) {
            if (view instanceof ListView) {
                ((ListView) view).link(step.getString("link"), step.getIntValue("row"));
            } else {
                view.hyperLinkClick(step.getString("link"), step.getIntValue("row"));
            }
        } else if (step.containsKey("select")) {
            List<ListSelectedRow> selected = new ArrayList<>();
            for (Object o : step.getJSONArray("select")) {
                selected.add(selectedRow(plain(o)));
            }
            list().select(selected);
        } else if (step.containsKey("filter")) {
            list().search(asMap(plain(step.get("filter"))));
        } else {
            throw new IllegalArgumentException("unknown step " + step.toJSONString());
        }
        report();
        while (!parents.isEmpty() && view.isClosed()) {
            closeDialog();
        }
    }

    // A form the current view showed with a close callback opens as the platform opens it, and becomes the current view.
    private void openDialog(String actionId) {
        FormShowParameter shown = view.shownForm(actionId);
        parents.push(new Frame(view, actionId, snapshot, new HashMap<>(seen), snapshotList));
        view = new FormView(shown.getFormId(), shown, FormView.pluginNames(shown.getFormId(), "plugins"));
        startReport("open " + shown.getFormId());
        view.open(shown instanceof BillShowParameter ? ((BillShowParameter) shown).getPkId() : null, false);
    }

    // The dialog closed: what it returned reaches the closedCallBack of the parent's plug-in, and the parent is current again.
    private void closeDialog() {
        Frame parent = parents.pop();
        Object returned = view.returnedData();
        view = parent.view();
        snapshot = parent.snapshot();
        seen.clear();
        seen.putAll(parent.seen());
        snapshotList = parent.snapshotList();
        startReport("back to " + view.getEntityId());
        view.closeShownForm(parent.actionId(), returned);
        report();
    }

    private static int[] rows(JSONObject step) {
        if (step.containsKey("rows")) {
            JSONArray a = step.getJSONArray("rows");
            int[] rows = new int[a.size()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = a.getIntValue(i);
            }
            return rows;
        }
        return new int[] {step.getIntValue("row")};
    }

    private static ListSelectedRow selectedRow(Object o) {
        if (o instanceof List) {
            List<?> pair = (List<?>) o;
            return new ListSelectedRow(pair.get(0), pair.size() > 1 ? pair.get(1) : null);
        }
        return new ListSelectedRow(o);
    }

    private static boolean containsPk(List<Object> pks, Object pk) {
        for (Object p : pks) {
            if (String.valueOf(p).equals(String.valueOf(pk))) {
                return true;
            }
        }
        return false;
    }

    // ---- reading ----

    public FormView view() {
        return view;
    }

    public ListView list() {
        if (!(view instanceof ListView)) {
            throw new IllegalStateException("no list is open");
        }
        return (ListView) view;
    }

    public BillModel model() {
        return view.getBillModel();
    }

    public Object value(String field) {
        return model().getValue(field);
    }

    public Object value(String field, int row) {
        return model().getValue(field, row);
    }

    public List<String> output() {
        return output;
    }

    // ---- printing ----

    private void startReport(String title) {
        output.add(title);
        if (view != null && !seen.containsKey("view@" + System.identityHashCode(view))) {
            seen.clear();
            seen.put("view@" + System.identityHashCode(view), 0);
            snapshot = new LinkedHashMap<>();
        }
    }

    private void report() {
        Map<String, String> now = flatten(view.getBillModel().getDataEntity());
        for (Map.Entry<String, String> e : now.entrySet()) {
            String old = snapshot.get(e.getKey());
            if (!e.getValue().equals(old) && !(old == null && e.getValue().isEmpty())) {
                output.add("  " + e.getKey() + " = " + e.getValue());
            }
        }
        Set<String> removedRows = new LinkedHashSet<>();
        for (String key : snapshot.keySet()) {
            if (!now.containsKey(key)) {
                removedRows.add(key.substring(0, key.lastIndexOf('.')));
            }
        }
        for (String row : removedRows) {
            output.add("  " + row + " removed");
        }
        snapshot = now;
        reportRecordings();
    }

    private void reportRecordings() {
        printNew("notifications", view.notifications());
        printNew("confirms", view.confirms());
        printNew("shown", view.shownForms(), "  show ");
        List<FormView.F7> f7s = view.f7s();
        for (int i = seen.getOrDefault("f7", 0); i < f7s.size(); i++) {
            FormView.F7 f7 = f7s.get(i);
            output.add("  " + f7 + (f7.cancelled() ? "" : " -> offers " + safeCandidates(f7)));
        }
        seen.put("f7", f7s.size());
        printNew("operations", view.operations());
        List<DynamicObject> saved = view.saved();
        for (int i = seen.getOrDefault("saved", 0); i < saved.size(); i++) {
            output.add("  " + savedLine(saved.get(i)));
        }
        seen.put("saved", saved.size());
        printNew("calls", view.clientCalls(), "  client ");
        printNew("redraws", view.updatedViews(), "  redraw ");
        printNew("states", view.stateChanges());
        List<DynamicObject> written = SaveServiceHelper.written();
        for (; servicesSeen < written.size(); servicesSeen++) {
            output.add("  " + savedLine(written.get(servicesSeen)));
        }
        List<AppLogInfo> logs = LogServiceHelper.logs();
        for (; logsSeen < logs.size(); logsSeen++) {
            AppLogInfo log = logs.get(logsSeen);
            output.add("  log " + log.getBizObjID() + " " + log.getOpName() + ": " + log.getOpDescription());
        }
        if (view.isClosed() && seen.getOrDefault("closed", 0) == 0) {
            output.add("  form closed");
        }
        seen.put("closed", view.isClosed() ? 1 : 0);
        if (view.returnedData() != null && !seen.containsKey("returned")) {
            output.add("  returned " + JSON.toJSONString(view.returnedData()));
            seen.put("returned", 1);
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            String rows = "rows " + pks(list.rows()) + " filters " + list.filters() + (list.orderBy() == null ? "" : " order " + list.orderBy());
            if (!rows.equals(snapshotList)) {
                output.add("  " + rows);
                snapshotList = rows;
            }
        }
    }

    private String snapshotList;

    private static String savedLine(DynamicObject record) {
        return "saved " + record.getDataEntityType().getName() + " " + record.getPkValue();
    }

    private static String safeCandidates(FormView.F7 f7) {
        try {
            return String.valueOf(f7.candidates());
        } catch (RuntimeException e) {
            return "? (" + e.getMessage() + ")";
        }
    }

    private void printNew(String kind, List<?> list) {
        printNew(kind, list, "  ");
    }

    private void printNew(String kind, List<?> list, String prefix) {
        for (int i = seen.getOrDefault(kind, 0); i < list.size(); i++) {
            output.add(prefix + list.get(i));
        }
        seen.put(kind, list.size());
    }

    private static List<Object> pks(List<DynamicObject> rows) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : rows) {
            pks.add(o.getPkValue());
        }
        return pks;
    }

    /** The record's values as "field" / "entry[i].field" / "entry[i].sub[j].field" → printed value (ids of rows left out). */
    public static Map<String, String> flatten(DynamicObject obj) {
        Map<String, String> out = new LinkedHashMap<>();
        flatten(obj, "", out);
        return out;
    }

    private static void flatten(DynamicObject obj, String prefix, Map<String, String> out) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            String name = p.getName();
            Object v = obj.get(name);
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                for (int i = 0; i < rows.size(); i++) {
                    flatten(rows.get(i), prefix + name + "[" + i + "].", out);
                }
            } else if (!("seq".equals(name) || "id".equals(name) && !prefix.isEmpty())) {
                out.put(prefix + name, text(v));
            }
        }
    }

    private static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            String number = o.getDataEntityType().getProperty("number") != null ? o.getString("number") : null;
            return o.getPkValue() + (number == null || number.isEmpty() ? "" : " (" + number + ")");
        }
        if (v instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                Object ref = row.get("fbasedataid");
                items.add(text(ref != null ? ref : row));
            }
            return items.isEmpty() ? "" : items.toString();
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = (BigDecimal) v;
            return d.signum() == 0 ? "" : d.stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "true" : "";
        }
        if (v instanceof Number && ((Number) v).longValue() == 0L) {
            return "";
        }
        return String.valueOf(v);
    }

    // ---- JSON values ----

    /** JSON values as plain Java: objects → HashMap, arrays → ArrayList, whole numbers → Long, fractions → BigDecimal. */
    static Object plain(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return m;
        }
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                l.add(plain(o));
            }
            return l;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof BigInteger) {
            return ((BigInteger) v).longValue();
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object v) {
        return v == null ? null : (Map<String, Object>) v;
    }
}
