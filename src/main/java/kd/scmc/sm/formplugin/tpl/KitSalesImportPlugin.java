/*
 * Checks and fills in entry-row product types when data is imported into the sales form. Before
 * import, on kit-sale forms, any JSON entry row with an empty producttype is given the standard
 * type. After import, each row's product type is checked against its material's suite flag, its
 * four kit sales fields and its BOM. Failing rows cancel the event with per-row messages, and kit
 * info and amounts are recalculated only when no row failed. On non-kit forms every row is simply
 * forced to standard.
 */
package kd.scmc.sm.formplugin.tpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.scmc.sm.business.helper.BillImportHelper;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.consts.BillTplEntryConst;
import kd.scmc.sm.enums.ProductTypeEnum;

public class KitSalesImportPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(KitSalesImportPlugin.class);

    //套件定价方式、套件发货方式、套件退货方式、单据套件结构控制
    private static final String[] KITINFO_FIELDS = new String[]{"pricemodel", "kitstructctl", "kitreturnmodel",
            "kittransfermodel"};


    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // The trace span is closed by try-with-resources on every exit path, including the early
        // returns in afterImportData.
        try (TraceSpan tracespan = Tracer.create(KitSalesImportPlugin.class.getSimpleName(), "beforeImportData")) {
            log.info("start beforeImportData ");
            // Only a JSON object source is adjusted; any other source shape passes through
            // unchanged.
            if(e.getSourceData() instanceof JSONObject){
                JSONObject billJO = (JSONObject)e.getSourceData();
                JSONArray billentry = billJO.getJSONArray("billentry");
                String formEntityId = getModel().getDataEntityType().getName();
                //如果是套件销售单需要将空的产品类型默认设置为标准件
                if(billentry != null && KitSalesHelper.isKitSale(getPageCache(), formEntityId)){
                    billentry.forEach(item -> {
                        JSONObject jsonObject = (JSONObject)item;
                        String producttype = jsonObject.getString("producttype");
                        if(StringUtils.isEmpty(producttype)){
                            jsonObject.put("producttype", ProductTypeEnum.STANDARD.getValue());
                        }
                    });
                }
            }
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        try (TraceSpan tracespan = Tracer.create(KitSalesImportPlugin.class.getSimpleName(), "afterImportData")) {
            //追加分录行（appendentryrows）时不做校验
            String clientUrl = RequestContext.get().getClientUrl();
            // Appending entry rows returns before any check, so those rows are neither validated
            // nor recalculated.
            if(clientUrl != null && clientUrl.contains("appendentryrows")){
                return;
            }

            String billcretype = this.getPageCache().get("billcretype");
            // The billcretype page-cache value decides whether this is an import at all; otherwise
            // the hook does nothing.
            if (!BillImportHelper.isImport(billcretype)){
                return;
            }

            boolean isOk;
            List<String> cancelMsgs;
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("billentry");
            String formEntityId = this.getModel().getDataEntityType().getName();
            if(KitSalesHelper.isKitSale(this.getPageCache(), formEntityId)){
                // This flag carries across rows in order. A kit parent row sets it and a standard
                // row clears it, so a kit child passes only if a parent comes earlier with no
                // standard row in between. For example, with rows parent, child, standard, child,
                // only the fourth row fails.
                boolean hasKitParent = false;
                for(int i = 0; entrys != null && i < entrys.size(); i++){
                    isOk = true;
                    // Messages are collected per row and reset for each row, so one row's errors
                    // never show under another row.
                    cancelMsgs = new ArrayList<>(3);
                    DynamicObject entry = entrys.get(i);
                    String productType = entry.getString("producttype");
                    // A row with no material or no masterid is cancelled with its single message
                    // and skipped. This keeps the later checks from dereferencing null, and it
                    // leaves hasKitParent unchanged.
                    if(entry.getDynamicObject("material") == null
                            || entry.getDynamicObject("material").getDynamicObject("masterid") == null){
                        String cancelMsg = String.format(ResManager.loadKDString("无效物料，请确认物料信息。",
                                "KitSalesImportPlugin_5", "scmc-sm-formplugin"));
                        e.setCancel(true);
                        e.setCancelMessages(i, 0, Collections.singletonList(cancelMsg));
                        continue;
                    }

                    DynamicObject material = entry.getDynamicObject("material");
                    DynamicObject masterid = material.getDynamicObject("masterid");

                    // A kit parent must be marked suite and have all four kit fields filled. The
                    // break stops at the first empty field, so that loop adds at most one message.
                    if(ProductTypeEnum.KITPARENT.getValue().equals(productType)){
                        hasKitParent = true;
                        if(masterid.getBoolean("suite")){
                            for(String kitField : KITINFO_FIELDS){
                                if(StringUtils.isEmpty(material.getString(kitField))){
                                    isOk = false;
                                    String cancelMsg = String.format(ResManager.loadKDString("%1$s（%2$s）是套件父项物料，物料销售信息中定价方式、套件发货方式、套件退货方式、单据套件结构控制都不能为空，请修改物料销售信息后重试。",
                                            "KitSalesImportPlugin_2", "scmc-sm-formplugin"), masterid.getString("name"), masterid.getString("number"));
                                    cancelMsgs.add(cancelMsg);
                                    break;
                                }
                            }
                        } else {
                            isOk = false;
                            String cancelMsg = String.format(ResManager.loadKDString("%1$s（%2$s）在物料基础资料中套件为“否”，不属于套件父项物料，请修改产品类别或物料基础资料后重试。",
                                    "KitSalesImportPlugin_0", "scmc-sm-formplugin"), masterid.getString("name"), masterid.getString("number"));
                            cancelMsgs.add(cancelMsg);
                        }
                        //校验父项物料BOM
                        DynamicObject bom = entry.getDynamicObject("bom");
                        // The BOM check runs only when a BOM with a material property exists. It
                        // compares the masterid primary key with the BOM material's key as longs,
                        // which assumes both keys are Long.
                        if(bom != null && bom.containsProperty("material")){
                            DynamicObject bomMaterial = bom.getDynamicObject("material");
                            if(bomMaterial != null){
                                //父项物料和BOM对应的物料不是同一个物料
                                if(((Long)masterid.getPkValue()).longValue() != ((Long)bomMaterial.getPkValue()).longValue()){
                                    isOk = false;
                                    //导入失败，BOM编码必须满足存在、可用、已审核，并且是当前物料编码%1$s对应的BOM编码。
                                    String cancelMsg = String.format(ResManager.loadKDString("导入失败，BOM编码必须满足存在、可用、已审核，并且是当前物料编码%1$s对应的BOM编码。",
                                            "KitSalesImportPlugin_6", "scmc-sm-formplugin"), masterid.getString("number"));
                                    cancelMsgs.add(cancelMsg);
                                }
                            }
                        }
                    } else if(ProductTypeEnum.KITCHILD.getValue().equals(productType)
                            || ProductTypeEnum.STANDARD.getValue().equals(productType)){
                        // Clearing the flag here is what makes a child after a standard row count
                        // as orphaned.
                        if(ProductTypeEnum.STANDARD.getValue().equals(productType)){
                            //如果遇到标准件则hasKitParent变为false，在后面检查套件子项时就检查不到了
                            hasKitParent = false;
                        }
                        // Kit child and standard rows take the opposite rule: the material must
                        // not be suite and all four kit fields must be empty.
                        if(!masterid.getBoolean("suite")){
                            for(String kitField : KITINFO_FIELDS){
                                if(StringUtils.isNotEmpty(material.getString(kitField))){
                                    isOk = false;
                                    String cancelMsg = String.format(ResManager.loadKDString("%1$s（%2$s）不是套件父项物料，物料销售信息中定价方式、套件发货方式、套件退货方式、单据套件结构控制都必须为空，请修改物料销售信息后重试。",
                                            "KitSalesImportPlugin_3", "scmc-sm-formplugin"), masterid.getString("name"), masterid.getString("number"));
                                    cancelMsgs.add(cancelMsg);
                                    break;
                                }
                            }
                        } else {
                            isOk = false;
                            String cancelMsg = String.format(ResManager.loadKDString("%1$s（%2$s）在物料基础资料中套件为“是”，属于套件父项物料，请修改产品类别或物料基础资料后重试。",
                                    "KitSalesImportPlugin_1", "scmc-sm-formplugin"), masterid.getString("name"), masterid.getString("number"));
                            cancelMsgs.add(cancelMsg);
                        }

                        // Only kit children need a preceding parent; a standard row has just
                        // cleared the flag and is not affected.
                        if(!hasKitParent && ProductTypeEnum.KITCHILD.getValue().equals(productType)){
                            isOk = false;
                            String cancelMsg = String.format(ResManager.loadKDString("%1$s（%2$s）是套件子项，找不到对应的套件父项，请维护“父项产品”后重试。",
                                    "KitSalesImportPlugin_4", "scmc-sm-formplugin"), masterid.getString("name"), masterid.getString("number"));
                            cancelMsgs.add(cancelMsg);
                        }
                    }

                    // Rows whose product type is none of the three known values get no checks and
                    // are never cancelled here. A failing row can carry up to two messages, for
                    // example a suite-flag error plus an orphan-child error.
                    if(!isOk){
                        // Cancel is only ever set to true, never back to false. Once any row
                        // fails, the event stays cancelled for the rest of the loop.
                        e.setCancel(!isOk);
                        e.setCancelMessages(i, 0, cancelMsgs);
                    }
                }

                // Recalculation runs only when every row passed, including rows cancelled by the
                // invalid-material branch.
                if(!e.isCancel()){
                    //校验通过，计算套件
                    Set<String> enableColumn = new HashSet<>();
                    // A set is used so that fields appearing both in the constant list and in the
                    // model's amount and quantity list are counted once.
                    enableColumn.addAll(Arrays.asList(BillTplEntryConst.KITAMOUNTANDPRICEFIELDS));
                    //加入分录的金额和数量字段
                    List<String> amountAndQtyFields = KitSalesHelper.getAmountAndQtyFieldList(this.getModel().getDataEntity(true), "billentry");
                    enableColumn.addAll(amountAndQtyFields);
                    // The kit entry info is initialised before the whole-bill amount calculation,
                    // so the totals are computed from the updated kit rows.
                    KitSalesHelper.initEntryInfo4Kit(entrys, enableColumn, new HashMap<>());
                    BillTplHelper.calculateAmount4WholeBill(this.getModel().getDataEntity(true), this.getModel());
                }

            } else {
                //如果模板不是套件单则将所有行的套件类型设置为标准件
                for(int i = 0; entrys != null && i < entrys.size(); i++){
                    DynamicObject entry = entrys.get(i);
                    // Every row is overwritten, even one imported with a kit parent or kit child
                    // type, and no validation runs on non-kit forms.
                    entry.set("producttype", ProductTypeEnum.STANDARD.getValue());
                }
            }
        }
    }
}
