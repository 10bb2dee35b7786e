package kd.scmc.pms.formplugin.adjust;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mpscmm.msbd.pricemodel.business.pojo.adjust.PriceBatchAdjustInfo;

/**
 * 批量调整 dialog (sm_batchadjustment) of the price adjustment bill: on OK it returns to the bill
 * the scope ("radiogroup": "ALL" or the selected rows) and the adjustment chosen ("batchadjustinfo":
 * the price field, the type percent / amount / fixed, the value), and closes.
 */
public class BatchAdjustmentPlugin extends AbstractFormPlugin {

    private static final String BTNOK = "btnok";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if (!BTNOK.equals(operate.getOperateKey())) {
            return;
        }
        Map<String, Object> returnMap = new HashMap<>(4);
        returnMap.put("radiogroup", this.getModel().getValue("radiogroup"));
        returnMap.put("batchadjustinfo",
            new PriceBatchAdjustInfo((String) this.getModel().getValue("adjustfield"), (String) this.getModel().getValue("adjusttype"),
                (BigDecimal) this.getModel().getValue("adjustvalue")));
        this.getView().returnDataToParent(returnMap);
        this.getView().close();
    }
}
