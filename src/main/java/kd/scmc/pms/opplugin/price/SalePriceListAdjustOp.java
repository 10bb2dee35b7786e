/*
 * Turns each entity of the operation into a price adjustment bill. It reloads the stored price
 * list with the header and entry fields named by the constants, keeps only the chosen price rows,
 * and passes them to PriceAdjustHelper.genAdjustBill with a field map. Each entity overwrites
 * "adjustBillId", so after several entities it holds the last bill's id.
 */
package kd.scmc.pms.opplugin.price;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.adjust.PriceAdjustHelper;
import kd.scmc.pms.consts.SalesPriceAdjustConst;
import kd.scmc.pms.consts.SalesPriceAdjustEntryConst;

/**
 * 销售价目表-调价操作插件: makes and saves one price adjustment bill of the stored price list with
 * the price rows listed in option variable "selectRows" (e.g. "0,2"), and returns its id in
 * option variable "adjustBillId". A price list that is not stored yet gets none.
 */
public class SalePriceListAdjustOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // "0,2" splits to ["0","2"]. An empty variable splits to [""], which matches no index, so
        // every price row is dropped. Parts are not trimmed: "0, 2" gives " 2", which keeps no row
        // 2.
        List<String> rows = Arrays.asList(this.getOption().getVariableValue("selectRows", "").split(","));
        for (DynamicObject dataEntity : e.getDataEntities()) {
            DynamicObject[] priceLists = BusinessDataServiceHelper.load("sm_salepricelist", this.getSelectProperties(),
                new QFilter[] {new QFilter("id", "=", dataEntity.getPkValue())});
            if (priceLists.length == 0) {
                continue;
            }
            // Only the selected price rows go to the adjustment bill.
            DynamicObjectCollection priceEntry = priceLists[0].getDynamicObjectCollection("priceentryentity");
            // Goes backwards so that removing row i does not shift rows not yet checked. With rows
            // 0 to 3 and "0,2", it removes row 3, then row 1, and keeps rows 0 and 2.
            for (int i = priceEntry.size() - 1; i >= 0; i--) {
                if (!rows.contains(String.valueOf(i))) {
                    priceEntry.remove(i);
                }
            }
            Map<String, Object> cusMap = new HashMap<>(8);
            cusMap.put("entityid", "sm_salepriceadjust");
            cusMap.put("headfield", SalesPriceAdjustConst.HEAD_FIELD);
            cusMap.put("cusfield", SalesPriceAdjustEntryConst.CUSTOME_ENTRY_FIELD);
            cusMap.put("pricefield", SalesPriceAdjustEntryConst.PRICE_ENTRY_FIELD);
            DynamicObject adjustBill = PriceAdjustHelper.genAdjustBill(cusMap, priceLists[0]);
            SaveServiceHelper.save(new DynamicObject[] {adjustBill});
            this.getOption().setVariableValue("adjustBillId", String.valueOf(adjustBill.getPkValue()));
        }
    }

    private String getSelectProperties() {
        // Header fields are plain and entry fields carry their entry prefix, giving e.g.
        // "id,org,…,customerentryentity.customer,…,priceentryentity.priceceiling".
        return String.join(",", String.join(",", SalesPriceAdjustConst.HEAD_FIELD),
            String.join(",", SalesPriceAdjustEntryConst.CUSTOME_ENTRY_FILTER_FIELD),
            String.join(",", SalesPriceAdjustEntryConst.PRICE_ENTRY_FILTER_FIELD));
    }
}
