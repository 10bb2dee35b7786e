// Stand-in for the host platform's conversion (business flow push) service: builds target bills from source bills by same-named
// fields and entries, links each target row to its source row, and runs the target form file's "convertPlugins" afterConvert.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.EntityMeta;
import kd.bos.runner.Store;

public class ConvertServiceHelper {

    /**
     * Builds one target bill per source bill (pk → the pks of the rows of entry entryKey to take, null for all rows): the target form
     * file's header "defaults", same-named header fields (not id, billno, billstatus, billtype: the target keeps its own bill type;
     * billstatus "A"), entry rows of same-named entries with their same-named fields, each linked to its source row through the
     * entry's "<entry>_lk" link rows (sbillid, sid); then the target form file's "convertPlugins" afterConvert. The targets are not saved.
     */
    public static List<DynamicObject> convert(String source, String target, Map<Object, Collection<Object>> billRows, String entryKey) {
        MainEntityType srcType = EntityMeta.type(source);
        MainEntityType tgtType = EntityMeta.type(target);
        List<DynamicObject> targets = new ArrayList<>();
        for (Map.Entry<Object, Collection<Object>> bill : billRows.entrySet()) {
            DynamicObject src = Store.get(source, bill.getKey());
            if (src == null) {
                throw new KDBizException("no " + source + " record " + bill.getKey());
            }
            DynamicObject tgt = new DynamicObject(tgtType);
            for (Map.Entry<String, Object> d : EntityMeta.defaults(target).entrySet()) {
                tgt.set(d.getKey(), d.getValue());
            }
            copyFields(src, tgt);
            if (tgtType.getProperty("billstatus") != null) {
                tgt.set("billstatus", "A");
            }
            for (IDataEntityProperty p : tgtType.getProperties()) {
                if (p instanceof EntryProp && srcType.getProperty(p.getName()) instanceof EntryProp) {
                    Collection<Object> rows = p.getName().equals(entryKey) ? bill.getValue() : null;
                    copyRows(src, src.getDynamicObjectCollection(p.getName()), rows, tgt.getDynamicObjectCollection(p.getName()));
                }
            }
            targets.add(tgt);
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        set.Parse(targets.toArray(new DynamicObject[0]), tgtType);
        AfterConvertEventArgs args = new AfterConvertEventArgs(set);
        for (String name : FormView.pluginNames(target, "convertPlugins")) {
            AbstractConvertPlugIn plugin = FormView.newPlugin(name);
            plugin.setContext(tgtType);
            plugin.afterConvert(args);
        }
        return targets;
    }

    private static void copyFields(DynamicObject src, DynamicObject dst) {
        DynamicObjectType srcType = src.getDataEntityType();
        for (IDataEntityProperty p : dst.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (p instanceof EntryProp || "id".equals(name) || "seq".equals(name) || "billno".equals(name)
                    || "billstatus".equals(name) || "billtype".equals(name) || srcType.getProperty(name) == null) {
                continue;
            }
            Object v = src.get(name);
            if (p instanceof MulBasedataProp && v instanceof DynamicObjectCollection) {
                List<Object> refs = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    refs.add(row.get("fbasedataid"));
                }
                v = refs;
            }
            dst.set(name, v);
        }
    }

    private static void copyRows(DynamicObject srcBill, DynamicObjectCollection srcRows, Collection<Object> taken,
            DynamicObjectCollection dstRows) {
        DynamicObjectType dstType = dstRows.getDynamicObjectType();
        for (DynamicObject srcRow : srcRows) {
            if (taken != null && !taken.contains(srcRow.getPkValue())) {
                continue;
            }
            DynamicObject row = dstRows.addNew();
            copyFields(srcRow, row);
            for (IDataEntityProperty p : dstType.getProperties()) {
                if (!(p instanceof EntryProp)) {
                    continue;
                }
                DynamicObjectType itemType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                if (itemType instanceof LinkEntryType) {
                    DynamicObject link = row.getDynamicObjectCollection(p.getName()).addNew();
                    link.set("sbillid", srcBill.getPkValue());
                    link.set("sid", srcRow.getPkValue());
                } else if (srcRow.getDataEntityType().getProperty(p.getName()) instanceof EntryProp) {
                    copyRows(srcBill, srcRow.getDynamicObjectCollection(p.getName()), null, row.getDynamicObjectCollection(p.getName()));
                }
            }
        }
    }
}
