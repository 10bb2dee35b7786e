package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.scmc.sm.consts.Constants;
import kd.scmc.sm.enums.ChangeTypeEnum;

/**
 * Receivable (collection) plan of a sales order or its change bills: entry recplanentry, one row
 * per instalment. A row holds a rate (r_recadvancerate, percent of the bill total
 * totalallamount) and an amount (r_recadvanceamount). Header ispayrate says which of the two the
 * user enters; the other is derived. Cancelled rows of a change bill are left alone.
 */
public class SalOrderRecPlanHelper {
    private static final String ENTRY = "recplanentry";
    private static final int RATE_SCALE = 2;
    private static final int DEFAULT_AMT_PRECISION = 2;

    /**
     * Recomputes every plan row from the bill total: by rate the amount is total × rate / 100,
     * by amount the rate is amount × 100 / total (0 for a zero total).
     */
    public static void reCalcuRecPlanAmount(IFormView view) {
        IDataModel model = view.getModel();
        model.beginInit();
        try {
            calcPlanAmounts(model.getDataEntity(true));
        } finally {
            model.endInit();
        }
        view.updateView(ENTRY);
    }

    /**
     * The amount still to receive on each plan row: advance amount minus the amount already
     * received (empty values count as 0).
     */
    public static void changeUnRemainAmount(IDataModel model) {
        int rowCount = model.getEntryRowCount(ENTRY);
        for (int i = 0; i < rowCount; i++) {
            BigDecimal advance = nvl((BigDecimal) model.getValue("r_recadvanceamount", i));
            BigDecimal remain = nvl((BigDecimal) model.getValue("r_remainamount", i));
            model.setValue("r_unremainamount", advance.subtract(remain), i);
        }
    }

    /**
     * The receipt condition changed: the plan is rebuilt from the condition's rows (a change bill
     * keeps its existing rows as cancelled and drops the rows it added), then recomputed.
     */
    public static void reCalcuRecPlanAmountByContion(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject bill = model.getDataEntity(true);
        model.beginInit();
        try {
            rebuildFromCondition(bill, model.getDataEntityType().getName());
            calcPlanAmounts(bill);
        } finally {
            model.endInit();
        }
        view.updateView(ENTRY);
    }

    /**
     * Same rule for a bill without a view (import): a bill that brings no plan rows gets them from
     * its receipt condition; rows it brings are kept and only recomputed.
     */
    public static void reCalcuRecPlanAmountByContion(DynamicObject bill) {
        if (bill == null) {
            return;
        }
        DynamicObjectCollection plans = bill.getDynamicObjectCollection(ENTRY);
        if (plans != null && plans.isEmpty()) {
            rebuildFromCondition(bill, bill.getDataEntityType().getName());
        }
        calcPlanAmounts(bill);
    }

    /**
     * The settlement currency changed: advance amounts are rounded to the new currency's amount
     * precision.
     */
    public static void reCalcuRecAmountByCurrency(IDataModel model) {
        int precision = getAmtPrecision(model.getDataEntity(true));
        int rowCount = model.getEntryRowCount(ENTRY);
        model.beginInit();
        try {
            for (int i = 0; i < rowCount; i++) {
                BigDecimal amount = nvl((BigDecimal) model.getValue("r_recadvanceamount", i));
                model.setValue("r_recadvanceamount", amount.setScale(precision, RoundingMode.HALF_UP), i);
            }
        } finally {
            model.endInit();
        }
    }

    private static void rebuildFromCondition(DynamicObject bill, String entityName) {
        DynamicObject condition = bill.getDynamicObject("reccondition");
        DynamicObjectCollection condRows = condition == null ? null : condition.getDynamicObjectCollection("entry");
        if (condRows == null || condRows.isEmpty()) {
            return;
        }
        boolean changeBill = "sm_xsalorder".equals(entityName) || "sm_xssalorder".equals(entityName);
        DynamicObjectCollection plans = bill.getDynamicObjectCollection(ENTRY);
        if (changeBill) {
            Iterator<DynamicObject> it = plans.iterator();
            while (it.hasNext()) {
                DynamicObject plan = it.next();
                if (ChangeTypeEnum.ADDNEW.getValue().equals(plan.getString("recentrychangetype"))) {
                    it.remove();
                } else {
                    plan.set("recentrychangetype", ChangeTypeEnum.CANCEL.getValue());
                }
            }
        } else {
            plans.clear();
        }
        for (DynamicObject condRow : condRows) {
            DynamicObject plan = plans.addNew();
            plan.set("seq", plans.size());
            plan.set("r_itemname", condRow.getString("itemname"));
            plan.set("r_recadvancerate", nvl(condRow.getBigDecimal("rate")));
            plan.set("r_needrecadvance", condRow.getBoolean("isprepay"));
            plan.set("r_remainamount", BigDecimal.ZERO);
            plan.set("recentrychangetype", changeBill ? ChangeTypeEnum.ADDNEW.getValue() : ChangeTypeEnum.UPDATE.getValue());
            // rows from a condition carry rates, so their amounts follow from the rates
            plan.set("r_recadvanceamount", amountOf(bill, plan));
        }
    }

    private static void calcPlanAmounts(DynamicObject bill) {
        DynamicObjectCollection plans = bill.getDynamicObjectCollection(ENTRY);
        if (plans == null) {
            return;
        }
        boolean isPayRate = bill.getBoolean("ispayrate");
        BigDecimal total = nvl(bill.getBigDecimal("totalallamount"));
        for (DynamicObject plan : plans) {
            if (ChangeTypeEnum.CANCEL.getValue().equals(plan.getString("recentrychangetype"))) {
                continue;
            }
            if (isPayRate) {
                plan.set("r_recadvanceamount", amountOf(bill, plan));
            } else if (total.signum() == 0) {
                plan.set("r_recadvancerate", BigDecimal.ZERO);
            } else {
                BigDecimal amount = nvl(plan.getBigDecimal("r_recadvanceamount"));
                plan.set("r_recadvancerate", amount.multiply(Constants.ONE_HUNDRED).divide(total, RATE_SCALE, RoundingMode.HALF_UP));
            }
        }
    }

    private static BigDecimal amountOf(DynamicObject bill, DynamicObject plan) {
        BigDecimal total = nvl(bill.getBigDecimal("totalallamount"));
        BigDecimal rate = nvl(plan.getBigDecimal("r_recadvancerate"));
        return total.multiply(rate).divide(Constants.ONE_HUNDRED, getAmtPrecision(bill), RoundingMode.HALF_UP);
    }

    private static int getAmtPrecision(DynamicObject bill) {
        DynamicObject currency = bill.getDynamicObject("settlecurrency");
        if (currency == null || currency.get("amtprecision") == null) {
            return DEFAULT_AMT_PRECISION;
        }
        return currency.getInt("amtprecision");
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
