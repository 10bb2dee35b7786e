// Stand-in for the host platform's kd.bos.servicehelper.parameter.SystemParamServiceHelper, answering from the store:
// - bill parameters: entity "bos_billparameter", rows {formid: "sm_salepricelist", key: "bosentryserverfiltersort", value: true};
//   a parameter never set is false (the callers read switches).
// - bill type parameters: the record of the parameter form's entity (e.g. "sm_billtypeparam") whose "billtype" is the bill type
//   (and whose "formid", when it has one, is the form); null when there is none.
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FieldProp;
import kd.bos.runner.Store;

public class SystemParamServiceHelper {
    public static Object getBillParameter(String formId, String key) {
        for (DynamicObject p : Store.all("bos_billparameter")) {
            if (formId.equals(p.getString("formid")) && key.equals(p.getString("key"))) {
                return p.get("value");
            }
        }
        return Boolean.FALSE;
    }

    public static Object getBillTypeParameter(String formId, String paramFormId, Long billTypeId) {
        for (DynamicObject p : Store.all(paramFormId)) {
            String form = p.containsProperty("formid") ? p.getString("formid") : null;
            if (billTypeId != null && FieldProp.toLong(p.get("billtype")) == billTypeId && (form == null || form.isEmpty() || form.equals(formId))) {
                return p;
            }
        }
        return null;
    }
}
