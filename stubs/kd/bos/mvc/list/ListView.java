// Stand-in for the host platform's list view: the list of an entity ("billlistap" BillList) with its list plug-ins.
// Opening raises initialize, registerListener, filterContainerInit (the form file's "filterColumns") and setFilter; with the form file's
// "listEntry" a row of the list is an entry row of a record; the rows are the
// store's records passing the main org filter, the plug-ins' filters and the filter panel's values, in the plug-ins' order.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;
import kd.bos.servicehelper.QueryEngine;

public class ListView extends FormView {
    public static final String BILL_LIST = "billlistap";

    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final Map<String, Object> filterValues = new LinkedHashMap<>();
    private List<QFilter> lastFilters = new ArrayList<>();
    private String lastOrderBy;
    private List<DynamicObject> rows = new ArrayList<>();

    public ListView(String formId, List<String> pluginClasses) {
        super(formId, listParameter(formId), pluginClasses);
    }

    private static ListShowParameter listParameter(String formId) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(formId);
        return p;
    }

    @Override
    protected Control createControl(String key) {
        if (BILL_LIST.equals(key)) {
            BillList list = new BillList();
            list.setEntityId(formId);
            return list;
        }
        return super.createControl(key);
    }

    public BillList billList() {
        return getControl(BILL_LIST);
    }

    /** initialize, registerListener, filterContainerInit, then the rows through setFilter. */
    public void openList() {
        registerPlugins();
        JSONArray columns = meta == null ? null : meta.getJSONArray("filterColumns");
        if (columns != null) {
            for (Object c : columns) {
                filterColumns.add(new FilterColumn((String) c));
            }
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(filterColumns);
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(init);
            }
        }
        for (FilterColumn c : filterColumns) {
            if (!c.getDefaultValues().isEmpty()) {
                // a column shown by a base-data field's name or number ("org.name") filters by the record's pk
                String field = c.getFieldName();
                int dot = field.indexOf('.');
                if (dot > 0 && getBillModel().getDataEntityType().getProperty(field.substring(0, dot)) instanceof BasedataProp) {
                    field = field.substring(0, dot) + ".id";
                }
                filterValues.put(field, c.getDefaultValues().size() == 1 ? c.getDefaultValues().get(0) : c.getDefaultValues());
            }
        }
        refreshRows();
    }

    /** setFilter on the list plug-ins, then the rows. */
    public void refreshRows() {
        QFilter mainOrg = null;
        if (getBillModel().getDataEntityType().getProperty("org") != null && Store.orgId() != 0L) {
            List<Long> orgs = new ArrayList<>();
            orgs.add(Store.orgId());
            mainOrg = new QFilter("org", "in", orgs);
        }
        SetFilterEvent e = new SetFilterEvent(billList(), mainOrg);
        // the list's own filters (search values, e.g. an "id" filter of a list opened on given bills) come first
        for (Map.Entry<String, Object> v : filterValues.entrySet()) {
            e.getQFilters().add(new QFilter(v.getKey(), v.getValue() instanceof Collection ? "in" : "=", v.getValue()));
        }
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        }
        List<QFilter> filters = new ArrayList<>();
        if (mainOrg != null) {
            filters.add(mainOrg);
        }
        filters.addAll(e.getQFilters());
        lastFilters = filters;
        lastOrderBy = e.getOrderBy();
        rows = QueryEngine.records(formId, filters.toArray(new QFilter[0]), lastOrderBy);
    }

    /** A search in the filter panel with the values: filterContainerSearchClick, then the rows again. */
    public void search(Map<String, Object> values) {
        filterValues.clear();
        filterValues.putAll(values);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs();
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerSearchClick(args);
            }
        }
        refreshRows();
    }

    /** Selects rows of the list; the first is the current row. */
    public void select(List<ListSelectedRow> selected) {
        BillList list = billList();
        list.getSelectedRows().clear();
        list.getSelectedRows().addAll(selected);
        list.setCurrentSelectedRowInfo(selected.isEmpty() ? null : selected.get(0));
    }

    /** A hyperlink click on a column of a list row: billListHyperLinkClick; unless cancelled the record's bill is shown. */
    public boolean link(String field, int row) {
        ListSelectedRow current = listRow(row);
        billList().setCurrentSelectedRowInfo(current);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(billList(), field, current));
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(formId);
            bill.setPkId(current.getPrimaryKeyValue());
            bill.setStatus(OperationStatus.VIEW);
            showForm(bill);
        }
        return !args.isCancel();
    }

    /** Row r of the list: a record, or with the form file's "listEntry" one entry row of a record (record pk, entry row pk). */
    private ListSelectedRow listRow(int row) {
        String entry = meta == null ? null : meta.getString("listEntry");
        List<ListSelectedRow> all = new ArrayList<>();
        for (DynamicObject r : rows) {
            if (entry == null) {
                all.add(new ListSelectedRow(r.getPkValue()));
            } else {
                for (DynamicObject e : r.getDynamicObjectCollection(entry)) {
                    all.add(new ListSelectedRow(r.getPkValue(), e.getPkValue()));
                }
            }
        }
        if (row < 0 || row >= all.size()) {
            throw new IllegalArgumentException("no list row " + row + " (" + all.size() + " rows)");
        }
        return all.get(row);
    }

    /** On the selected rows: submit / audit set billstatus B / C and store the records, delete removes them; other keys just succeed. */
    @Override
    protected OperationResult execute(String operateKey, String entryKey) {
        OperationResult result = new OperationResult();
        for (ListSelectedRow row : billList().getSelectedRows()) {
            Object pk = row.getPrimaryKeyValue();
            if ("submit".equals(operateKey) || "audit".equals(operateKey)) {
                DynamicObject obj = Store.get(formId, pk);
                if (obj == null) {
                    continue;
                }
                setStatus(obj, operateKey);
                saveBill(obj);
            } else if ("delete".equals(operateKey)) {
                Store.remove(formId, pk);
            }
            if (!result.getSuccessPkIds().contains(pk)) {
                result.getSuccessPkIds().add(pk);
            }
        }
        return result;
    }

    @Override
    protected void saveBill(DynamicObject bill) {
        Store.put(bill);
        saved().add(bill);
    }

    public List<DynamicObject> rows() {
        return rows;
    }

    public List<QFilter> filters() {
        return lastFilters;
    }

    public String orderBy() {
        return lastOrderBy;
    }

    public List<FilterColumn> filterColumns() {
        return filterColumns;
    }
}
