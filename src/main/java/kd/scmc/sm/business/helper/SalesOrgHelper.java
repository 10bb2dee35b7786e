package kd.scmc.sm.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.sm.enums.OwnerTypeEnum;

/**
 * Organisations of a sales bill row: the owner (accounting org) of the goods kept by an inventory
 * org, through the org business relations inventory ("05") → accounting ("10").
 */
public class SalesOrgHelper {

    private static final String VIEW_SALES = "03";
    private static final String VIEW_INVENTORY = "05";
    private static final String VIEW_ACCOUNTING = "10";
    private static final String VIEW_PURCHASE = "02";

    /**
     * Sets the owner of a row owned by an org: the first accounting org of the row's inventory org,
     * else the first accounting org of the sales org, else the sales org itself when it is an
     * accounting org, else none. Rows owned by a supplier are left alone.
     */
    public static void setOwner(int rowIndex, IDataModel model, DynamicObject salesOrg, DynamicObject invOrg,
            IPageCache pageCache) {
        if (!OwnerTypeEnum.ORG.getValue().equals(model.getValue("ownertype", rowIndex))) {
            return;
        }
        model.setValue("owner", getOwnerDefaultValue(salesOrg == null ? null : (Long) salesOrg.getPkValue(),
                invOrg == null ? null : (Long) invOrg.getPkValue()), rowIndex);
    }

    /**
     * The accounting orgs related to the inventory org; empty when there are none.
     */
    public static List<Long> getAccountOrgRange(Long invOrgId) {
        return OrgUnitServiceHelper.getAllToOrg(VIEW_INVENTORY, VIEW_ACCOUNTING, invOrgId);
    }

    /**
     * The default owner of a row with that stock org: the first accounting org of the stock org,
     * else of the sales org, else the sales org when it is an accounting org; null when there is
     * none.
     */
    public static Long getOwnerDefaultValue(Long salesOrgId, Long stockOrgId) {
        List<Long> accountOrgs = stockOrgId == null ? new ArrayList<>() : getAccountOrgRange(stockOrgId);
        if (accountOrgs.isEmpty() && salesOrgId != null) {
            accountOrgs = OrgUnitServiceHelper.getAllToOrg(VIEW_SALES, VIEW_ACCOUNTING, salesOrgId);
            if (accountOrgs.isEmpty()) {
                DynamicObject salesOrg = BusinessDataServiceHelper.loadSingleFromCache(salesOrgId, "bos_org");
                return salesOrg != null && salesOrg.getBoolean("fisaccounting") ? salesOrgId : null;
            }
        }
        return accountOrgs.isEmpty() ? null : accountOrgs.get(0);
    }

    /**
     * Default owner of the rows of a new bill: a row without owner type becomes org-owned (the
     * default), and every org-owned row gets the owner from the bill's sales org and its inventory
     * org.
     */
    public static void setOwner(IDataModel model) {
        DynamicObject salesOrg = (DynamicObject) model.getValue("org");
        int rowCount = model.getEntryRowCount("billentry");
        for (int i = 0; i < rowCount; i++) {
            Object ownerType = model.getValue("ownertype", i);
            if (ownerType == null || "".equals(ownerType)) {
                model.setValue("ownertype", OwnerTypeEnum.ORG.getValue(), i);
            }
            setOwner(i, model, salesOrg, (DynamicObject) model.getValue("e_stockorg", i), null);
        }
    }

    /**
     * Purchase orgs a supply-transfer row may buy through: those related to the sales org and to
     * the settlement (accounting) org; empty when there are none.
     */
    public static Set<Long> getAllPurOrgs(Long salesOrgId, Long settleOrgId) {
        Set<Long> purOrgs = new LinkedHashSet<>();
        purOrgs.addAll(OrgUnitServiceHelper.getAllToOrg(VIEW_SALES, VIEW_PURCHASE, salesOrgId));
        purOrgs.addAll(OrgUnitServiceHelper.getAllToOrg(VIEW_ACCOUNTING, VIEW_PURCHASE, settleOrgId));
        return purOrgs;
    }
}
