// Stand-in for the host platform's kd.bos.mvc.form.FormView: an open form with its plug-ins, model, controls and page cache.
// It plays the platform's part in the form's life (open, bind, clicks, F7, operations, confirms, closed forms) and records what
// the plug-ins show: notifications, confirms, shown forms, F7 filters, operations, enable/visible/must-input states per key and row,
// and what updateView redrew.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.EntryState;
import kd.bos.form.control.Label;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.EntityOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.EntityMeta;
import kd.bos.runner.Store;
import kd.bos.servicehelper.QueryEngine;

public class FormView implements IFormView {
    /** A notification or message: kind is tip, error, success or message. */
    public record Notice(String kind, String text) {
        @Override
        public String toString() {
            return kind + ": " + text;
        }
    }

    /** A confirm box as shown; listener is null when nobody hears the answer. */
    public record Confirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, String customValue) {
        public String callBackId() {
            return listener == null ? null : listener.getCallBackId();
        }

        @Override
        public String toString() {
            return "confirm[" + callBackId() + "] " + message + (detail == null || detail.isEmpty() ? "" : " / " + detail)
                    + " " + options + (customValue == null ? "" : " custom=" + customValue);
        }
    }

    /** A base-data selector opened on a field (row -1 on the header): its parameter with the filters the plug-ins set. */
    public record F7(String field, int row, String entity, ListShowParameter parameter, boolean cancelled) {
        public List<QFilter> filters() {
            return parameter.getListFilterParameter().allFilters();
        }

        /** The pks of the records of the base-data entity that pass the filters. */
        public List<Object> candidates() {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject o : QueryEngine.records(entity, filters().toArray(new QFilter[0]), null)) {
                pks.add(o.getPkValue());
            }
            return pks;
        }

        @Override
        public String toString() {
            return "f7 " + field + (row >= 0 ? "[" + row + "]" : "") + (cancelled ? " cancelled" : " filters " + filters());
        }
    }

    /** An operation run on the view: cancelled by a plug-in, or run with its result. */
    public record Operation(String key, boolean cancelled, OperationResult result) {
        @Override
        public String toString() {
            return "op " + key + ": " + (cancelled ? "cancelled" : result);
        }
    }

    // The operations that set a status field of the bill before saving it: the field and its new value.
    private static final Map<String, String[]> STATUS_OPERATIONS = Map.of("submit", new String[] {"billstatus", "B"},
            "audit", new String[] {"billstatus", "C"}, "bizclose", new String[] {"closestatus", "B"},
            "bizunclose", new String[] {"closestatus", "A"});

    protected final String formId;
    protected final JSONObject meta;
    protected final FormShowParameter showParameter;
    protected BillModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final ClientViewProxy clientViewProxy = new ClientViewProxy();
    private final Set<String> binding = new HashSet<>();

    private final List<Notice> notifications = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<F7> f7s = new ArrayList<>();
    private final List<Operation> operations = new ArrayList<>();
    private final List<DynamicObject> saved = new ArrayList<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> mustInput = new HashMap<>();
    private final List<String> updatedViews = new ArrayList<>();
    private final List<String> stateChanges = new ArrayList<>();
    private Object returnedData;
    private boolean closed;

    public FormView(String formId, FormShowParameter showParameter, List<String> pluginClasses) {
        this.formId = formId;
        this.meta = EntityMeta.form(formId);
        this.showParameter = showParameter;
        this.model = new BillModel(EntityMeta.type(formId));
        for (String name : pluginClasses) {
            plugins.add(newPlugin(name));
        }
        for (AbstractFormPlugin p : plugins) {
            p.setView(this);
        }
        model.setPlugins(plugins);
    }

    // The plug-ins named in the form file (key "plugins"), in order.
    public static List<String> pluginNames(String formId, String key) {
        JSONObject form = EntityMeta.form(formId);
        if (form == null) {
            throw new IllegalArgumentException("no form file forms/" + formId + ".json");
        }
        List<String> names = new ArrayList<>();
        if (form.getJSONArray(key) != null) {
            for (Object o : form.getJSONArray(key)) {
                names.add((String) o);
            }
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    public static <T> T newPlugin(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }

    // ---- the platform's part: opening a bill ----

    /** initialize, then registerListener, on every plug-in. */
    public void registerPlugins() {
        for (AbstractFormPlugin p : plugins) {
            p.initialize();
        }
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(e);
        }
    }

    /** Opens the form: initialize, registerListener, preOpenForm, then new data (pk null), a stored record, or a copy of one. */
    public void open(Object pk, boolean copy) {
        registerPlugins();
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(showParameter);
        for (AbstractFormPlugin p : plugins) {
            p.preOpenForm(pre);
        }
        if (pk == null) {
            createNewData();
        } else {
            DynamicObject stored = Store.get(formId, pk);
            if (stored == null) {
                throw new IllegalArgumentException("no " + formId + " record " + pk);
            }
            if (copy) {
                clearIds(stored);
                newBillState(stored);
                model.setData(stored);
                EventObject e = new EventObject(model);
                for (AbstractFormPlugin p : plugins) {
                    p.afterCopyData(e);
                }
            } else {
                model.setData(stored);
            }
        }
        bindData();
    }

    /** A new bill: the form's defaults, then afterCreateNewData. */
    private void createNewData() {
        model.createNewData();
        applyNewDefaults(true);
        EventObject e = new EventObject(model);
        // values the plug-ins set while the new bill is created raise no change events
        model.beginInit();
        for (AbstractFormPlugin p : plugins) {
            p.afterCreateNewData(e);
        }
        model.endInit();
        model.clearBizChanged();
    }

    // The form file's defaults of a new bill, set without events as the platform's metadata defaults are: EntityMeta.defaults and
    // key "newRows" (entry -> number of empty rows; not for an import, whose rows come from the source data).
    public void applyNewDefaults(boolean withRows) {
        if (meta == null) {
            return;
        }
        model.beginInit();
        for (Map.Entry<String, Object> d : EntityMeta.defaults(formId).entrySet()) {
            model.setValue(d.getKey(), d.getValue());
        }
        JSONObject newRows = meta.getJSONObject("newRows");
        if (withRows && newRows != null) {
            for (String key : newRows.keySet()) {
                for (int i = 0; i < newRows.getIntValue(key); i++) {
                    model.createNewEntryRow(key);
                }
            }
        }
        model.endInit();
    }

    // A copy starts as a new bill: status A, open, no bill number (where the bill has these fields).
    private static void newBillState(DynamicObject bill) {
        for (String[] value : new String[][] {{"billstatus", "A"}, {"closestatus", "A"}, {"billno", null}}) {
            if (bill.getDataEntityType().getProperty(value[0]) != null) {
                bill.set(value[0], value[1]);
            }
        }
    }

    private static void clearIds(DynamicObject obj) {
        obj.set("id", 0L);
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    clearIds(row);
                }
            }
        }
    }

    /** beforeBindData, the entry grids' data bind, afterBindData. */
    public void bindData() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.beforeBindData(e);
        }
        bindGrids();
        for (AbstractFormPlugin p : plugins) {
            p.afterBindData(e);
        }
    }

    private void bindGrids() {
        for (String key : new ArrayList<>(controls.keySet())) {
            if (controls.get(key) instanceof EntryGrid && model.isEntry(key)) {
                bindGrid(key);
            }
        }
    }

    private void bindGrid(String entryKey) {
        Control c = controls.get(entryKey);
        if (!(c instanceof EntryGrid) || ((EntryGrid) c).getDataBindListeners().isEmpty() || !binding.add(entryKey)) {
            return;
        }
        try {
            List<RowDataEntity> rows = new ArrayList<>();
            List<DynamicObject> data = model.getEntryEntity(entryKey);
            for (int i = 0; i < data.size(); i++) {
                rows.add(new RowDataEntity(i, data.get(i)));
            }
            EntryGridBindDataEvent e = new EntryGridBindDataEvent(c, rows);
            for (EntryGridBindDataListener l : new ArrayList<>(((EntryGrid) c).getDataBindListeners())) {
                l.entryGridBindData(e);
            }
        } finally {
            binding.remove(entryKey);
        }
    }

    // ---- IFormView ----

    @Override
    public IDataModel getModel() {
        return model;
    }

    public BillModel getBillModel() {
        return model;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    @Override
    public String getEntityId() {
        return formId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            if (c == null) {
                return null;
            }
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    protected Control createControl(String key) {
        JSONObject declared = meta == null ? null : meta.getJSONObject("controls");
        if (declared != null && declared.getString(key) != null) {
            switch (declared.getString(key)) {
                case "Toolbar":
                    return new Toolbar();
                case "Label":
                    return new Label();
                case "BillList":
                    BillList list = new BillList();
                    list.setEntityId(formId);
                    return list;
                case "EntryGrid":
                    return entryGrid(key, new EntryGrid());
                case "SubEntryGrid":
                    return entryGrid(key, new SubEntryGrid());
                case "BasedataEdit":
                    return new BasedataEdit();
                case "AmountEdit":
                    return new AmountEdit();
                case "DateEdit":
                    return new DateEdit();
                default:
                    return new Control();
            }
        }
        IDataEntityProperty p = model.getDataEntityType().findProperty(key);
        if (p instanceof SubEntryProp) {
            return entryGrid(key, new SubEntryGrid());
        }
        if (p instanceof EntryProp) {
            return entryGrid(key, new EntryGrid());
        }
        if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
            return new BasedataEdit();
        }
        if (p instanceof FieldProp && !"id".equals(key) && !"seq".equals(key)) {
            String kind = ((FieldProp) p).getKind();
            return "decimal".equals(kind) ? new AmountEdit() : "date".equals(kind) ? new DateEdit() : new FieldEdit();
        }
        return null;
    }

    // An entry grid whose focus row is the model's current row of the entry.
    private EntryGrid entryGrid(String key, EntryGrid grid) {
        EntryState state = new EntryState() {
            @Override
            public int getFocusRow() {
                return model.getEntryCurrentRowIndex(key);
            }

            @Override
            public void setFocusRow(int row) {
                model.setEntryCurrentRowIndex(key, row);
            }
        };
        grid.setEntryState(state);
        return grid;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> serviceType) {
        if (serviceType == IClientViewProxy.class || serviceType == ClientViewProxy.class) {
            return (T) clientViewProxy;
        }
        return null;
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnedData = data;
    }

    @Override
    public void close() {
        this.closed = true;
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            boolean rowsChanged = enabled.entrySet().removeIf(e -> e.getKey().startsWith(key + "#") && !Objects.equals(e.getValue(), value));
            enabled.keySet().removeIf(k -> k.startsWith(key + "#"));
            recordState(enabled, "enable", key, key, value, rowsChanged);
        }
    }

    // Row -1 sets the whole column.
    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        if (row < 0) {
            setEnable(value, keys);
            return;
        }
        for (String key : keys) {
            recordState(enabled, "enable", key + "#" + row, key + "[" + row + "]", value, false);
        }
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            recordState(visible, "visible", key, key, value, false);
        }
    }

    public void recordMustInput(String key, boolean value) {
        recordState(mustInput, "mustinput", key, key, value, false);
    }

    // Keeps a state and records it as "enable key[row] false" when it differs from the last one set.
    private void recordState(Map<String, Boolean> states, String kind, String key, String shown, Boolean value, boolean changed) {
        if (!Objects.equals(states.put(key, value), value) || changed) {
            stateChanges.add(kind + " " + shown + " " + value);
        }
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(new Notice("tip", message));
    }

    @Override
    public void showTipNotification(String message, int duration) {
        notifications.add(new Notice("tip", message));
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(new Notice("error", message));
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(new Notice("success", message));
    }

    @Override
    public void showMessage(String message) {
        notifications.add(new Notice("message", message));
    }

    @Override
    public void showMessage(String message, Object detail, MessageTypes type) {
        notifications.add(new Notice("message", detail == null ? message : message + " / " + detail));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        confirms.add(new Confirm(message, null, options, ConfirmTypes.Default, null, null));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, null, options, ConfirmTypes.Default, listener, null));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, null, options, type, listener, null));
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, detail, options, type, listener, null));
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        confirms.add(new Confirm(message, detail, options, type, listener, null));
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue) {
        confirms.add(new Confirm(message, detail, options, type, listener, customValue));
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    // updateView redraws what it names (recorded: the form id for the whole form, "key", "key[row]"); entry grids bind their rows again.
    @Override
    public void updateView() {
        updatedViews.add(formId);
        bindGrids();
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
        if (model.isEntry(key)) {
            bindGrid(key);
        }
    }

    @Override
    public void updateView(String key, int row) {
        updatedViews.add(key + "[" + row + "]");
    }

    // ---- operations ----

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null, null);
    }

    /**
     * beforeDoOperation on every plug-in (any may cancel) → the operation → afterDoOperation on every plug-in. save writes the bill to
     * the store; submit and audit set billstatus B / C and save; with an entry key, newentry/addrow add a row, insertentry inserts one
     * at the focus, deleteentry/deleterow delete the selected rows (else the focused one), batchfillentry copies
     * the focused cell's value to the rows below it; other keys just succeed. option presets
     * the operate option's variables (as a server-side operation would leave them). Before the operation, the server plug-ins the form
     * file names for the key ("opPlugins") get beginOperationTransaction on the bill, with the same option.
     */
    public OperationResult invokeOperation(String operateKey, String entryKey, Map<String, String> option) {
        FormOperate op = "save".equals(operateKey) ? new Save() : "submit".equals(operateKey) ? new Submit()
                : "audit".equals(operateKey) ? new Audit() : new EntityOperate();
        op.setOperateKey(operateKey);
        if (option != null) {
            op.getOption().getVariables().putAll(option);
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            OperationResult r = new OperationResult();
            r.setSuccess(false);
            r.setMessage("cancelled");
            operations.add(new Operation(operateKey, true, r));
            return r;
        }
        List<Object> opPlugins = meta == null || meta.getJSONObject("opPlugins") == null ? null
                : meta.getJSONObject("opPlugins").getJSONArray(operateKey);
        if (opPlugins != null) {
            BeginOperationTransactionArgs args = new BeginOperationTransactionArgs(new DynamicObject[] {model.getDataEntity()});
            for (Object name : opPlugins) {
                AbstractOperationServicePlugIn p = newPlugin((String) name);
                p.setOption(op.getOption());
                p.beginOperationTransaction(args);
            }
        }
        OperationResult result = execute(operateKey, entryKey);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
        operations.add(new Operation(operateKey, false, result));
        return result;
    }

    protected OperationResult execute(String operateKey, String entryKey) {
        OperationResult result = new OperationResult();
        DynamicObject bill = model.getDataEntity();
        if (entryKey != null) {
            doEntryOperation(operateKey, entryKey);
        } else if ("save".equals(operateKey) || STATUS_OPERATIONS.containsKey(operateKey)) {
            setStatus(bill, operateKey);
            saveBill(bill);
        } else if ("refresh".equals(operateKey) && bill.getLong("id") != 0L && Store.get(formId, bill.getPkValue()) != null) {
            // refresh shows the stored record again
            model.setData(Store.get(formId, bill.getPkValue()));
            bindData();
        } else if ("new".equals(operateKey)) {
            // new shows a new bill in the same view
            createNewData();
            bindData();
            return result;
        }
        if (bill.getPkValue() != null && bill.getLong("id") != 0L) {
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        return result;
    }

    // submit and audit set the bill's billstatus (where it has one) to B / C; bizclose and bizunclose its closestatus to B / A.
    protected static void setStatus(DynamicObject bill, String operateKey) {
        String[] status = STATUS_OPERATIONS.get(operateKey);
        if (status != null && bill.getDataEntityType().getProperty(status[0]) != null) {
            bill.set(status[0], status[1]);
        }
    }

    protected void saveBill(DynamicObject bill) {
        Store.put(bill);
        saved.add(bill);
        model.setDataChanged(false);
        model.clearBizChanged();
    }

    /**
     * The user closes the form: beforeClosed on every plug-in; a bill with changed values asks to save them
     * (recorded as a confirm with callback id "closecheck"), else the form closes. Returns whether it closed.
     */
    public boolean closeForm() {
        closed = false;
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeClosed(e);
        }
        if (model.isBizChanged()) {
            confirms.add(new Confirm("save changes?", null, MessageBoxOptions.YesNoCancel, ConfirmTypes.Save,
                    new ConfirmCallBackListener("closecheck", null), null));
            return false;
        }
        closed = true;
        return true;
    }

    private void doEntryOperation(String operateKey, String entryKey) {
        EntryGrid grid = getControl(entryKey);
        switch (operateKey) {
            case "newentry":
            case "addrow":
                model.createNewEntryRow(entryKey);
                break;
            case "insertentry":
                model.insertEntryRow(entryKey, Math.max(model.getEntryCurrentRowIndex(entryKey), 0));
                break;
            case "deleteentry":
            case "deleterow":
                int[] rows = grid == null ? new int[0] : grid.getSelectRows();
                if (rows.length == 0 && model.getEntryCurrentRowIndex(entryKey) >= 0) {
                    rows = new int[] {model.getEntryCurrentRowIndex(entryKey)};
                }
                if (rows.length > 0) {
                    model.deleteEntryRows(entryKey, rows);
                }
                break;
            case "batchfillentry":
                String field = grid == null ? null : grid.getEntryState().getFocusField();
                int from = model.getEntryCurrentRowIndex(entryKey);
                if (field != null && from >= 0) {
                    Object value = model.getValue(field, from);
                    for (int i = from + 1; i < model.getEntryRowCount(entryKey); i++) {
                        model.setValue(field, value, i);
                    }
                }
                break;
            default:
                break;
        }
    }

    // ---- user actions ----

    /** A toolbar item click: beforeItemClick on every plug-in (any may cancel), then itemClick on every plug-in and the toolbar's other listeners. */
    public boolean clickItem(String itemKey, String toolbarKey) {
        Control source = toolbarKey == null ? null : getControl(toolbarKey);
        Object src = source != null ? source : this;
        BeforeItemClickEvent before = new BeforeItemClickEvent(src, itemKey);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        ItemClickEvent click = new ItemClickEvent(src, itemKey);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.itemClick(click);
        }
        if (source instanceof Toolbar) {
            for (ItemClickListener l : new ArrayList<>(((Toolbar) source).getItemClickListeners())) {
                if (!plugins.contains(l)) {
                    l.itemClick(click);
                }
            }
        }
        return true;
    }

    /** A click on a control (button, label…): click(EventObject) on the listeners registered on it. */
    public void clickButton(String key) {
        Control c = getControl(key);
        if (c == null) {
            throw new IllegalArgumentException("no control " + key + " on " + formId);
        }
        EventObject e = new EventObject(c);
        for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
            l.click(e);
        }
    }

    /** Clicks rows of an entry grid (on a field, or null): selects them, focuses the first, raises entryRowClick (or entryRowDoubleClick) on the grid's listeners. */
    public void rowClick(String entryKey, int[] rows, boolean dbl, String focusField) {
        EntryGrid grid = getControl(entryKey);
        if (grid == null) {
            throw new IllegalArgumentException("no entry " + entryKey + " on " + formId);
        }
        grid.selectRows(rows);
        grid.getEntryState().setFocusField(focusField);
        RowClickEvent e = new RowClickEvent(grid, rows.length == 0 ? -1 : rows[0]);
        for (RowClickEventListener l : new ArrayList<>(grid.getRowClickListeners())) {
            if (dbl) {
                l.entryRowDoubleClick(e);
            } else {
                l.entryRowClick(e);
            }
        }
    }

    /** A hyperlink click on a field of an entry row: hyperLinkClick on the entry grid's listeners. */
    public void hyperLinkClick(String field, int row) {
        String entryKey = model.getEntryKeyOf(field);
        EntryGrid grid = entryKey == null ? null : getControl(entryKey);
        if (grid == null) {
            throw new IllegalArgumentException("no entry field " + field + " on " + formId);
        }
        model.setEntryCurrentRowIndex(entryKey, row);
        HyperLinkClickEvent e = new HyperLinkClickEvent(grid, field);
        for (HyperLinkClickListener l : new ArrayList<>(grid.getHyperClickListeners())) {
            l.hyperLinkClick(e);
        }
    }

    /** Opens the base-data selector of a field (row -1: the header or the focused row): beforeF7Select on the field's listeners. */
    public F7 openF7(String field, int row) {
        String entryKey = model.getEntryKeyOf(field);
        if (entryKey != null) {
            if (row < 0) {
                row = model.getEntryCurrentRowIndex(entryKey);
            } else {
                model.setEntryCurrentRowIndex(entryKey, row);
            }
        } else {
            row = -1;
        }
        IDataEntityProperty prop = model.getDataEntityType().findProperty(field);
        DynamicObject rowObj = entryKey == null ? model.getDataEntity() : model.getEntryRowEntity(entryKey, row);
        String entity = prop instanceof BasedataProp ? ((BasedataProp) prop).getComplexType(rowObj).getName()
                : prop instanceof MulBasedataProp ? ((MulBasedataProp) prop).getBaseEntityId() : null;
        if (entity == null) {
            throw new IllegalArgumentException("not a base-data field: " + field + " on " + formId);
        }
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        param.setBillFormId(entity);
        BasedataEdit edit = getControl(field);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, prop, entryKey == null ? 0 : row, param);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
        }
        F7 f7 = new F7(field, row, entity, param, e.isCancel());
        f7s.add(f7);
        return f7;
    }

    /** Answers the last confirm shown with this callback id: confirmCallBack on the plug-in of its listener. */
    public void answerConfirm(String callBackId, MessageBoxResult result) {
        Confirm confirm = null;
        for (int i = confirms.size() - 1; i >= 0 && confirm == null; i--) {
            if (callBackId.equals(confirms.get(i).callBackId())) {
                confirm = confirms.get(i);
            }
        }
        if (confirm == null) {
            throw new IllegalStateException("no confirm " + callBackId + " was shown on " + formId);
        }
        // the OK button of a confirm reaches the plug-ins as Yes, as on the platform
        if (result == MessageBoxResult.OK) {
            result = MessageBoxResult.Yes;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBackId, result, confirm.customValue());
        if (confirm.listener().getPlugin() != null) {
            confirm.listener().getPlugin().confirmCallBack(e);
        } else if ("closecheck".equals(callBackId) && result != MessageBoxResult.Cancel) {
            // the platform's own ask on closing: Yes saves first, No closes without saving
            if (result != MessageBoxResult.Yes || invokeOperation("save").isSuccess()) {
                closed = true;
            }
        }
    }

    /** Closes the last form shown with a close callback of this action id: closedCallBack on the plug-in that opened it. */
    public void closeShownForm(String actionId, Object returnData) {
        FormShowParameter shown = shownForm(actionId);
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, actionId, returnData);
        Object target = shown.getCloseCallBack().getPlugin();
        if (target instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) target).closedCallBack(e);
        }
    }

    /** The last form shown with a close callback of this action id (or a multi-select base-data selector). */
    public FormShowParameter shownForm(String actionId) {
        FormShowParameter shown = null;
        for (int i = shownForms.size() - 1; i >= 0 && shown == null; i--) {
            FormShowParameter p = shownForms.get(i);
            if (p.getCloseCallBack() != null && actionId.equals(p.getCloseCallBack().getActionId())) {
                shown = p;
            }
        }
        // a base-data selector opened with a close callback (multi-select) closes the same way
        for (int i = f7s.size() - 1; i >= 0 && shown == null; i--) {
            FormShowParameter p = f7s.get(i).parameter();
            if (!f7s.get(i).cancelled() && p.getCloseCallBack() != null && actionId.equals(p.getCloseCallBack().getActionId())) {
                shown = p;
            }
        }
        if (shown == null) {
            throw new IllegalStateException("no form was shown with close action " + actionId + " on " + formId);
        }
        return shown;
    }

    // ---- what was recorded ----

    public List<Notice> notifications() {
        return notifications;
    }

    public List<Confirm> confirms() {
        return confirms;
    }

    public List<FormShowParameter> shownForms() {
        return shownForms;
    }

    public List<F7> f7s() {
        return f7s;
    }

    public List<Operation> operations() {
        return operations;
    }

    public OperationResult lastOperationResult() {
        return operations.isEmpty() ? null : operations.get(operations.size() - 1).result();
    }

    /** Bills written to the store by this view's operations (save / submit / audit / import). */
    public List<DynamicObject> saved() {
        return saved;
    }

    /** The last setEnable of the key on this row, else of the key as a whole (a later whole-key setEnable wins); null when never set. */
    public Boolean enabled(String key, int row) {
        Boolean v = enabled.get(key + "#" + row);
        return v != null ? v : enabled.get(key);
    }

    /** The last setEnable of the key as a whole; null when never set. */
    public Boolean enabled(String key) {
        return enabled.get(key);
    }

    /** The last setVisible of the key; null when never set. */
    public Boolean visible(String key) {
        return visible.get(key);
    }

    /** The last setMustInput of the field's editor; null when never set. */
    public Boolean mustInput(String key) {
        return mustInput.get(key);
    }

    /** The enabled, visible and must-input states as they changed, in order: "enable key[row] false", "visible key true"… */
    public List<String> stateChanges() {
        return stateChanges;
    }

    /** What updateView was called on, in order: the form id (whole form), "key", or "key[row]". */
    public List<String> updatedViews() {
        return updatedViews;
    }

    /** Control methods sent to the client, as "key.method[args]". */
    public List<String> clientCalls() {
        return clientViewProxy.getInvoked();
    }

    public Object returnedData() {
        return returnedData;
    }

    public boolean isClosed() {
        return closed;
    }

    // The show parameter of a bill form opened by the runner.
    public static FormShowParameter billParameter(String formId, Object pk, Map<String, Object> params) {
        JSONObject form = EntityMeta.form(formId);
        FormShowParameter p;
        if (form != null && "dynamic".equals(form.getString("kind"))) {
            p = new FormShowParameter();
        } else {
            BillShowParameter b = new BillShowParameter();
            b.setPkId(pk);
            b.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
            p = b;
        }
        p.setFormId(formId);
        if (params != null) {
            p.setCustomParams(params);
        }
        return p;
    }

    @Override
    public String toString() {
        return "view " + formId + " " + Arrays.toString(plugins.stream().map(p -> p.getClass().getSimpleName()).toArray());
    }
}
