package kd.scmc.sm.business.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;

/**
 * Lots of the bill rows: the lot master file (bd_lot: number, material = material master) and the
 * sales parameter uselotmainfile that switches its use on.
 */
public class LotHelper {

    /**
     * Copies the chosen lot's number into the row, written on the row itself so no change event
     * fires.
     */
    public static void setLotReturnInfo(IDataModel model, String entryKey, int rowIndex) {
        DynamicObject row = model.getDataEntity(true).getDynamicObjectCollection(entryKey).get(rowIndex);
        DynamicObject lot = row.getDynamicObject("lot");
        row.set("lotnumber", lot == null ? null : lot.getString("number"));
    }

    /**
     * Lot master filter for the row's material; null when the row has no material.
     */
    public static QFilter getLotMainfFileF7Filter(DynamicObject bill, DynamicObject entryRow) {
        DynamicObject material = entryRow.getDynamicObject("material");
        DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
        if (master == null) {
            return null;
        }
        return new QFilter("material", "=", master.getPkValue());
    }

    public static boolean isUseLotMainFile() {
        return Boolean.TRUE.equals(AppParameterHelper.getSmAppParameter(RequestContext.get().getOrgId(),
                "uselotmainfile"));
    }
}
