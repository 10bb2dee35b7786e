package kd.scmc.sm.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * Lot buttons of the billentry rows: the lot fields of a row are editable only when the row's
 * material is lot-managed (material master enablelot).
 */
public class LotCacheHelper {

    private static final String[] LOT_FIELDS = {"lot", "lotnumber"};

    public static void setLotEnable(List<RowDataEntity> rows, IFormView view, IPageCache pageCache) {
        for (RowDataEntity row : rows) {
            DynamicObject material = row.getDataEntity().getDynamicObject("material");
            DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
            boolean lotManaged = master != null && master.getBoolean("enablelot");
            view.setEnable(lotManaged, row.getRowIndex(), LOT_FIELDS);
        }
    }
}
