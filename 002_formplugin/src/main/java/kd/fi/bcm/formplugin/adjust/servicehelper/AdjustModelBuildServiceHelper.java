/*
 * Builds the spreadsheet model of an adjustment voucher on sheet 0: row 0 holds header cells, and
 * entry rows follow from row 1. buildManualSpreadModel clears the sheet, writes the header and
 * then writes the entries, in that order. Each header cell carries an "entitysign" user object
 * that acts as its column key, and the entry writer finds its columns through the proxy's index
 * map and area position manager. Entry rows are queried once, then sorted into three buckets: main
 * rows, linked rows keyed by a sign prefix, and other-currency rows keyed by sign. The entry
 * writer then walks the main rows and recursively pulls matching rows out of the other two
 * buckets.
 */
package kd.fi.bcm.formplugin.adjust.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.adjust.model.AdjustSpreadActionHandlerProxy;
import kd.fi.bcm.formplugin.cslscheme.RptAdjustEntryCopyHelper;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimension;

import org.apache.commons.compress.utils.Lists;

/**
 * 调整单构建电子表格模型服务类
 */
public class AdjustModelBuildServiceHelper {
    // 电子表格手工录入区间数据模型
    // a.头部区间
    // b.分录区间

    /**
     * 构建手工录入电子表格模型
     *
     * @param proxy           电子表格代理操作类
     * @param isIncludeLinkage 是否包含联动数据
     * @return 电子表格模型
     */
    public static SpreadManager buildManualSpreadModel(AdjustSpreadActionHandlerProxy proxy, boolean isIncludeLinkage) {
        // 重置电子表格为空模型
        clearSpreadManger(proxy.getSpreadManager());

        // 构建电子表格头部区间模型
        buildAdjustSpreadHead(proxy);

        // 构建电子表格分录区间模型
        buildAdjustSpreadEntry(proxy, isIncludeLinkage);

        // The proxy's own SpreadManager is filled in place and returned, so callers and the proxy
        // share one model.
        return proxy.getSpreadManager();
    }

    /**
     * 清空电子表格为空模型
     *
     * @param sm
     */
    public static void clearSpreadManger(SpreadManager sm) {
        // Only the first sheet is cleared, and every later step writes to that sheet only.
        sm.getBook().getSheet(0).clear();
    }

    /**
     * 构建电子表格头部区间模型
     * 不同的币种 展示不同 的数据列
     *
     * @param proxy
     */
    public static void buildAdjustSpreadHead(AdjustSpreadActionHandlerProxy proxy) {
        AdjustModel adjust = proxy.getAdjust();
        // startCol is the next free column, and each header helper uses it and returns it
        // advanced. For example, with two spread dimension entries, the fixed columns take 0–2,
        // the dimensions take 3–4, and the money columns start at 5.
        int startCol = 0;
        // -----分组
        setColumnHeadCell(proxy, startCol++, "groupnum", ResManager.loadKDString("分组号", "AdjustModelBuildServiceHelper_1", "fi-bcm-formplugin"), null);
        // -----序号
        setColumnHeadCell(proxy, startCol++, "dseq", ResManager.loadKDString("序号", "AdjustModelBuildServiceHelper_2", "fi-bcm-formplugin"), null);
        // -----摘要
        setColumnHeadCell(proxy, startCol++, "description", ResManager.loadKDString("摘要", "AdjustModelBuildServiceHelper_3", "fi-bcm-formplugin"), null);
        // -----其他维度列
        for (SpreadDimensionEntry spread : adjust.getSpreadDimensionEntries()) {
            // The dimension column's key is the spread entry number, and the Dimension object is
            // attached to the header cell so that createOrGetIndexMap can key it by dimension
            // number.
            setColumnHeadCell(proxy, startCol++, spread.getNumber(), spread.getDimension().getName(), spread.getDimension());
        }
        // -----是否显示多币种
        boolean isDisplayMultiCurrency = "1".equals(adjust.getMultiplecurrency());
        // 多币种列-
        if (isDisplayMultiCurrency) {
            // The multi-currency layout is: pre-conversion columns labelled with the source
            // currency, then rate/debit/credit/amount columns with plain keys for the merge
            // entity's own currency (the default target), then suffixed columns for each further
            // currency.
            String modelNum = MemberReader.findModelNumberById(adjust.getModelId());
            // 折算前币种
            IDNumberTreeNode srcCurNode = BcmThreadCache.findNodeById(modelNum, "Currency", adjust.getCvtBeforeCurrencyId());
            // 合并主体
            IDNumberTreeNode mergeNode = BcmThreadCache.findNodeById(modelNum, "Entity", adjust.getMergeId());
            // 获取默认目标币
            IDNumberTreeNode defaultTarCurNode = BcmThreadCache.findMemberByNum(modelNum, "Currency", mergeNode.getCurrency());

            // 构建折算前金额列
            startCol = addBeforeCvtMoneyColumn(proxy, startCol, srcCurNode.getName());
            // 构建默认币折算后金额及汇率列
            startCol = addAfterCvtMoneyColumn(proxy, startCol, srcCurNode, defaultTarCurNode, true);

            // 获取需要折算的币种
            Set<Long> curIds = RptAdjustEntryCopyHelper.getMultipleCurrency(adjust.getModelId(), adjust.getMergeId(), adjust.getBussnesstype());

            // Only currencies that resolve to a node and are not DC, EC, PC, OC or the default
            // target get their own four columns. For example, ids for the default currency and USD
            // add only rate_USD, debit_USD, credit_USD and summoney_USD.
            for (Long curId : curIds) {
                IDNumberTreeNode tarCurNode = BcmThreadCache.findNodeById(modelNum, "Currency", curId);
                if (tarCurNode != IDNumberTreeNode.NotFoundTreeNode) {
                    // 非默认币种、非DC、非EC、非PC、非OC币
                    if (!"DC".equals(tarCurNode.getNumber())
                            && !"EC".equals(tarCurNode.getNumber())
                            && !"PC".equals(tarCurNode.getNumber())
                            && !"OC".equals(tarCurNode.getNumber())
                            && !defaultTarCurNode.getNumber().equals(tarCurNode.getNumber())) {
                        // 构建折算后金额及汇率列
                        startCol = addAfterCvtMoneyColumn(proxy, startCol, srcCurNode, tarCurNode, false);
                    }
                }
            }
        } else {
            // 单币种列
            startCol = addBeforeCvtMoneyColumn(proxy, startCol, null);
            // Null currency nodes with isDefaultCur true give unsuffixed labels and the bare keys,
            // and they never dereference a currency node.
            startCol = addAfterCvtMoneyColumn(proxy, startCol, null, null, true);
        }

        // -----分录行类型
        setColumnHeadCell(proxy, startCol++, "entryrowtype", ResManager.loadKDString("分录行类型", "AdjustModelBuildServiceHelper_4", "fi-bcm-formplugin"), null);
        // -----分录来源
        setColumnHeadCell(proxy, startCol++, "entrysource", ResManager.loadKDString("分录来源", "AdjustModelBuildServiceHelper_5", "fi-bcm-formplugin"), null);
        // -----关联主附联动
        setColumnHeadCell(proxy, startCol++, "linksource", ResManager.loadKDString("关联主附联动", "AdjustModelBuildServiceHelper_6", "fi-bcm-formplugin"), null);
        // -----是否手工修改
        setColumnHeadCell(proxy, startCol++, "ischanged", ResManager.loadKDString("是否手工修改", "AdjustModelBuildServiceHelper_7", "fi-bcm-formplugin"), null);
        // -----备注
        setColumnHeadCell(proxy, startCol++, "calculatecontent", ResManager.loadKDString("备注", "AdjustModelBuildServiceHelper_8", "fi-bcm-formplugin"), null);
    }

    /**
     * @param proxy
     * @param col        列索引
     * @param entitysign 实体标志
     * @param name       列名
     * @param dim        维度，可为空
     */
    public static void setColumnHeadCell(AdjustSpreadActionHandlerProxy proxy, int col, String entitysign, String name, Dimension dim) {
        // Row 0 is the header row; setCellValue returns the cell so that column metadata can be
        // attached to it.
        Cell headCell = proxy.setCellValue(0, col, name);
        // 设置实体标
        headCell.setUserObject("entitysign", entitysign);
        // Any dimension already on the cell is removed, so a header column ends up with at most
        // the one dimension passed in.
        headCell.getDimensions().clear();
        if (dim != null) {
            // The converted dimension is cached per thread under its number, the same key
            // setDimensionCellValue uses, so header and data cells share one IDimension instance.
            headCell.addDimension(ThreadCache.get(dim.getNumber(), () -> ObjectConvertUtils.toIDimension(dim)));
        }
    }

    /**
     * 添加折算前 借方、贷方、金额列模型
     *
     * @param proxy
     * @param startCol
     * @param curName 折算前币种名称，可为空
     * @return 返回结束列号
     */
    private static int addBeforeCvtMoneyColumn(AdjustSpreadActionHandlerProxy proxy, int startCol, String curName) {
        // -----折算前借方
        String cvtBeforeDebitName = ResManager.loadKDString("折算前借方", "AdjustModelBuildServiceHelper_9", "fi-bcm-formplugin");
        // The source currency name is appended in brackets only in the multi-currency layout,
        // where a name is passed in.
        setColumnHeadCell(proxy, startCol++, "cvtbeforedebit", curName == null ? cvtBeforeDebitName : cvtBeforeDebitName + "(" + curName + ")", null);
        // -----折算前贷方
        String cvtBeforeCreditName = ResManager.loadKDString("折算前贷方", "AdjustModelBuildServiceHelper_10", "fi-bcm-formplugin");
        setColumnHeadCell(proxy, startCol++, "cvtbeforecredit", curName == null ? cvtBeforeCreditName : cvtBeforeCreditName + "(" + curName + ")", null);
        // -----折算前金额
        String cvtBeforeSumMoney = ResManager.loadKDString("折算前金额", "AdjustModelBuildServiceHelper_11", "fi-bcm-formplugin");
        setColumnHeadCell(proxy, startCol++, "cvtbeforesummoney", curName == null ? cvtBeforeSumMoney : cvtBeforeSumMoney + "(" + curName + ")", null);

        // Three columns were added, so the next free column is startCol + 3.
        return startCol;
    }

    /**
     * 添加折算后 汇率、借方、贷方、金额列模型
     *
     * @param proxy       电子表格代理类
     * @param startCol    开始列号
     * @param srcCurNode  源币种
     * @param tarCurNode  目标币种
     * @param isDefaultCur 是否为默认币种
     * @return 返回结束列号
     */
    public static int addAfterCvtMoneyColumn(AdjustSpreadActionHandlerProxy proxy, int startCol,
                                              IDNumberTreeNode srcCurNode, IDNumberTreeNode tarCurNode,
                                              boolean isDefaultCur) {
        // Labels name the conversion direction only when both currency nodes are given. With
        // isDefaultCur false, tarCurNode must be non-null because its number forms the key.
        boolean isDisplayMultiCurrency = srcCurNode != null && tarCurNode != null;
        // Default-currency columns use the bare keys that writeEntryData reads directly. Other
        // currencies get "_" plus the currency number, the same form getColumnKey produces when
        // writing values.
        String columnKey = isDefaultCur ? "rate" : "rate_" + tarCurNode.getNumber();
        String columnName = isDisplayMultiCurrency
                ? String.format(ResManager.loadKDString("汇率(%1$s->%2$s)", "AdjustModelBuildServiceHelper_12", "fi-bcm-formplugin"), srcCurNode.getName(), tarCurNode.getName())
                : ResManager.loadKDString("汇率", "AdjustModelBuildServiceHelper_13", "fi-bcm-formplugin");
        setColumnHeadCell(proxy, startCol++, columnKey, columnName, null);

        columnKey = isDefaultCur ? "debit" : "debit_" + tarCurNode.getNumber();
        columnName = isDisplayMultiCurrency
                ? String.format(ResManager.loadKDString("借方(%1$s->%2$s)", "AdjustModelBuildServiceHelper_14", "fi-bcm-formplugin"), srcCurNode.getName(), tarCurNode.getName())
                : ResManager.loadKDString("借方", "AdjustModelBuildServiceHelper_15", "fi-bcm-formplugin");
        setColumnHeadCell(proxy, startCol++, columnKey, columnName, null);

        columnKey = isDefaultCur ? "credit" : "credit_" + tarCurNode.getNumber();
        columnName = isDisplayMultiCurrency
                ? String.format(ResManager.loadKDString("贷方(%1$s->%2$s)", "AdjustModelBuildServiceHelper_16", "fi-bcm-formplugin"), srcCurNode.getName(), tarCurNode.getName())
                : ResManager.loadKDString("贷方", "AdjustModelBuildServiceHelper_17", "fi-bcm-formplugin");
        setColumnHeadCell(proxy, startCol++, columnKey, columnName, null);

        columnKey = isDefaultCur ? "summoney" : "summoney_" + tarCurNode.getNumber();
        columnName = isDisplayMultiCurrency
                ? String.format(ResManager.loadKDString("金额(%1$s->%2$s)", "AdjustModelBuildServiceHelper_18", "fi-bcm-formplugin"), srcCurNode.getName(), tarCurNode.getName())
                : ResManager.loadKDString("金额", "AdjustModelBuildServiceHelper_19", "fi-bcm-formplugin");
        setColumnHeadCell(proxy, startCol++, columnKey, columnName, null);
        // Four columns were added, so the next free column is startCol + 4.
        return startCol;
    }


    /**
     * 构建电子表格分录区间数据
     *
     * @param proxy  电子表格代理操作类
     * @param isIncludeLinkage 是否显示联动数据
     */
    public static void buildAdjustSpreadEntry(AdjustSpreadActionHandlerProxy proxy, boolean isIncludeLinkage) {
        AdjustModel adjust = proxy.getAdjust();
        // 查询分录数据
        QFBuilder qf = new QFBuilder();
        // A serialized "idsMap" on the voucher maps voucher numbers to the ids whose entries
        // should be shown. Without it, the query covers this voucher and, if one exists, its
        // linked voucher.
        String idsMapStr = (String) adjust.get("idsMap");
        if (idsMapStr == null) {
            // 查看调整单时 需要查询联动主附单的数据  自己的id是A 联动主附单是B id=b  则where adjust.id in {a,b}
            long link = proxy.getAdjust().getLinkagelinksourceId();
            // A linkage source id of 0 means there is no linked voucher, so only this voucher's
            // entries are read.
            if (link == 0) {
                qf.add("adjust", "=", adjust.getId());
            } else {
                qf.add("adjust", "in", new Long[]
                        {
                                adjust.getId(), link
                        });
            }
        } else {
            // 传递过来的调整单编码与分录所属调整单id的映射
            Map<String, List<Long>> idsMap = (Map) ObjectSerialUtil.deSerializedBytes(idsMapStr);
            // Only the ids listed under this voucher's number are queried.
            qf.add("adjust", "in", idsMap.get(adjust.getNumber()).toArray());
        }

        // 不包含联动数据时，仅查询手工分录或者规则分录
        if (!isIncludeLinkage) {
            qf.add("entrysource", "in", EntrySourceEnum.getEntrySources());
        }

        // 将分录数据按主分录、联动分录(按序号前缀)、其他币种分录归类
        List<Row> mainEntrys = new ArrayList<>(16);
        // Linked rows are keyed by the sign of the row they hang under, and LinkedHashMap keeps
        // query order inside each list.
        Map<String, List<Row>> prfix2linkEntrys = new LinkedHashMap<>(16);
        // Rows in non-default currencies are keyed by their full sign so they can be written on
        // the same spreadsheet row as the default-currency entry with that sign.
        Map<String, List<Row>> otherCurEntrys = new LinkedHashMap<>(16);
        // Rows arrive ordered by showseq, groupnum and dseq, and that order becomes the row order
        // on the sheet. The try block closes the DataSet after the loop.
        try (DataSet ds =
                     AdjustQueryServiceHelper.queryAdjustEntryDataSet(buildManualAdjustEntrySelectField(adjust), qf, "showseq,groupnum,dseq", -1)) {
            ds.forEachRemaining(row -> {
                // sign is the computed alias groupnum + "!" + dseq from
                // buildManualAdjustEntrySelectField.
                String sign = row.getString("sign");
                String dseq = row.getString("dseq");

                // 持久化当前行，使其在遍历后仍可使用
                AbstractRow row1 = ((AbstractRow) row).persist();

                // 多币种
                if (row.getBoolean("isdefaultcurrency")) {
                    // A hyphen in dseq marks a linked row, and its key is the sign up to the last
                    // hyphen. For example, groupnum "1" with dseq "2-1" gives sign "1!2-1" and key
                    // "1!2", the sign of the main row with dseq "2". A dseq of "2-1-1" would give
                    // key "1!2-1".
                    int prfixIndex = dseq == null ? -1 : dseq.lastIndexOf("-");
                    if (prfixIndex == -1) {
                        mainEntrys.add(row1);
                    } else {
                        prfix2linkEntrys.computeIfAbsent(sign.substring(0, sign.lastIndexOf("-")), a -> Lists.newArrayList()).add(row1);
                    }
                } else {
                    // Non-default currency rows are bucketed whether or not their dseq has a
                    // hyphen.
                    otherCurEntrys.computeIfAbsent(sign, a -> Lists.newArrayList()).add(row1);
                }
            });
        }
        // Data starts at row 1 because row 0 holds the header.
        int startRow = 1;

        String lastGroupNum = null;
        String curGroupNum = null;

        for (Row mainEntry : mainEntrys) {
            curGroupNum = mainEntry.getString("groupnum");
            // A separator row goes in when groupnum changes between consecutive main rows. None is
            // written before the first group.
            if (lastGroupNum != null && !lastGroupNum.equals(curGroupNum)) {
                writeSpiltEntryData(proxy, startRow++);
            }
            lastGroupNum = curGroupNum;
            // buildEntryData returns the row after the main entry and all its nested linked rows,
            // so the next main entry starts below them.
            startRow = buildEntryData(proxy, startRow, mainEntry, prfix2linkEntrys, otherCurEntrys);
        }
    }

    /**
     * Writes a dashed line into every column of the proxy's index map at row r.
     */
    private static void writeSpiltEntryData(AdjustSpreadActionHandlerProxy proxy, int r) {
        String split ="---------------------------------------";
        proxy.getIndexMap().values().forEach(c -> proxy.setCellValue(r, c, split, true));
    }


    /**
     * Writes one entry row, then recursively writes each linked row whose key equals this row's
     * sign, depth first, and returns the next free row. Taking a list out of a bucket means it is
     * used once. Linked rows whose key matches no written sign are never placed on the sheet.
     */
    private static int buildEntryData(AdjustSpreadActionHandlerProxy proxy, int r, Row mainEntry, Map<String, List<Row>> prfix2linkEntrys, Map<String, List<Row>> otherCurEntrys) {
        String sign = mainEntry.getString("sign");

        // 多币种
        List<Row> otherCurEntryList = otherCurEntrys.remove(sign);
        // The entry goes on row r, and r then moves on to the first row for its linked children.
        writeEntryData(proxy, r++, mainEntry, otherCurEntryList);
        // 递归写入以当前分录标识为前缀的联动分录
        List<Row> prfix2linkEntryList = prfix2linkEntrys.remove(sign);
        if (prfix2linkEntryList != null) {
            for (Row linkEntry : prfix2linkEntryList) {
                r = buildEntryData(proxy, r, linkEntry, prfix2linkEntrys, otherCurEntrys);
            }
        }

        // For a main row with two children, one of which has its own child, r comes back as r + 4.
        return r;
    }

    /**
     * 写入分录数据
     *
     * @param proxy  电子表格操作代理类
     * @param r    起始行号
     * @param entry 分录数据
     * @param otherCurEntrys 其他币种分录数据
     */
    private static void writeEntryData(AdjustSpreadActionHandlerProxy proxy, int r, Row entry, List<Row> otherCurEntrys) {
        // 分组号
        Cell cell = proxy.setCellValue(r, proxy.getIndexMap().get("groupnum"), entry.getString("groupnum"));
        // The entry id and rule expression are stored on the group number cell, so each
        // spreadsheet row can be traced back to its database entry.
        cell.setUserObject("adjustDataInfo", MapInitHelper.ofMap("id", entry.getLong("id")));
        cell.setUserObject("ruleexpr", entry.getString("ruleexpr"));
        // 序号
        proxy.setCellValue(r, proxy.getIndexMap().get("dseq"), entry.getString("dseq"));
        // 摘要
        proxy.setCellValue(r, proxy.getIndexMap().get("description"), entry.getString("description"));
        // 其他维度
        String modelNum = MemberReader.findModelNumberById(proxy.getAdjust().getModelId());
        // Dimension columns are located by dimension number through the area position manager, not
        // through the index map.
        for (SpreadDimensionEntry s : proxy.getAdjust().getSpreadDimensionEntries()) {
            String dimNum = s.getDimension().getNumber();
            String fieldmapped = s.getDimension().getFieldmapped();
            // The field to read falls back to the lower-cased dimension number, the same field
            // name the select list uses for dimensions that are not user-defined member trees.
            if (StringUtils.isEmpty(fieldmapped)) {
                fieldmapped = dimNum.toLowerCase(Locale.ENGLISH);
            }

            // The entry field holds the member id, which is resolved to a member node of this
            // dimension in the voucher's model.
            IDNumberTreeNode memNode = BcmThreadCache.findNodeById(modelNum, dimNum, entry.getLong(fieldmapped));
            cell = proxy.setCellValue(r, proxy.getAreaPositionManger().getColIndexBySign(dimNum), createNewName(proxy.getAdjust().getModelId(), dimNum, memNode));
            // 补充结构属性
            setDimensionCellValue(cell, s.getDimension(), memNode);
        }
        // 折算前借方
        proxy.setCellValue(r, proxy.getIndexMap().get("cvtbeforedebit"), entry.getBigDecimal("cvtbeforedebit"));
        // 折算前贷方
        proxy.setCellValue(r, proxy.getIndexMap().get("cvtbeforecredit"), entry.getBigDecimal("cvtbeforecredit"));
        // 折算前金额
        proxy.setCellValue(r, proxy.getIndexMap().get("cvtbeforesummoney"), entry.getBigDecimal("cvtbeforesummoney"));
        // 汇率
        proxy.setCellValue(r, proxy.getIndexMap().get("rate"), entry.getBigDecimal("rate"));
        // 默认币种借方
        proxy.setCellValue(r, proxy.getIndexMap().get("debit"), entry.getBigDecimal("debit"));
        // 默认币种贷方
        proxy.setCellValue(r, proxy.getIndexMap().get("credit"), entry.getBigDecimal("credit"));
        // 默认币种金额
        proxy.setCellValue(r, proxy.getIndexMap().get("summoney"), entry.getBigDecimal("summoney"));

        // 多币种
        if (!CollectionUtil.isEmpty(otherCurEntrys)) {
            // Each other-currency row fills its four columns only when the header has a rate
            // column for its currency number. Currencies left out of the header, such as DC or the
            // default target, are skipped.
            for (Row cvtEntry : otherCurEntrys) {
                String curNumber = cvtEntry.getString("currency.number");

                String rateColumnKey = getColumnKey("rate", curNumber);

                if (proxy.getIndexMap().containsKey(rateColumnKey)) {
                    // 对应币种 汇率
                    proxy.setCellValue(r, proxy.getIndexMap().get(rateColumnKey), cvtEntry.getBigDecimal("rate"));
                    // 对应币种 借方金额
                    proxy.setCellValue(r, proxy.getIndexMap().get(getColumnKey("debit", curNumber)), cvtEntry.getBigDecimal("debit"));
                    // 对应币种 贷方金额
                    proxy.setCellValue(r, proxy.getIndexMap().get(getColumnKey("credit", curNumber)), cvtEntry.getBigDecimal("credit"));
                    // 对应币种 金额
                    proxy.setCellValue(r, proxy.getIndexMap().get(getColumnKey("summoney", curNumber)), cvtEntry.getBigDecimal("summoney"));
                }
            }
        }

        // 分录行类型
        proxy.setCellValue(r, proxy.getIndexMap().get("entryrowtype"), entry.getString("entryrowtype"));
        // 分录来源
        proxy.setCellValue(r, proxy.getIndexMap().get("entrysource"), entry.getString("entrysource"));
        // 关联主附联动
        proxy.setCellValue(r, proxy.getIndexMap().get("linksource"), entry.getString("linksource"));
        // 是否手工修改
        proxy.setCellValue(r, proxy.getIndexMap().get("ischanged"), entry.getString("ischanged"));
        // 备注
        proxy.setCellValue(r, proxy.getIndexMap().get("calculatecontent"), entry.getString("calculatecontent"));
    }

    /**
     * Gives the cell text for a member: null for a missing node, otherwise it follows the model's
     * style pair (show number, show name). (true,false) gives the number, (false,true) gives the
     * name, and every other pair, including the default (true,true) used for dimensions without a
     * style row, gives "name|number".
     */
    private static String createNewName(long modelId, String dimNum, IDNumberTreeNode memNode) {
        if (memNode == null || memNode == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }
        Pair<Boolean,Boolean> showStylePair = getDimShowTypeMap(modelId).getOrDefault(dimNum, Pair.onePair(true, true));
        if (showStylePair.p1 && !showStylePair.p2) {
            return memNode.getNumber();
        }
        if (!showStylePair.p1 && showStylePair.p2) {
            return memNode.getName();
        }
        return memNode.getName() + "|" + memNode.getNumber();
    }

    /**
     * 生成关联币种金额列标识
     *
     * @param key            列键
     * @param currencyNumber 币种编码
     * @return 列标识
     */
    private static String getColumnKey(String key, String currencyNumber) {
        // For example, ("debit", "USD") gives "debit_USD", matching the key addAfterCvtMoneyColumn
        // gave that column.
        return key + "_" + currencyNumber;
    }

    /**
     * Scans row 0 and maps each column key to its index in column order. Cells with no
     * "entitysign" are skipped, and on a duplicate key the later column wins.
     */
    public static Map<String, Integer> createOrGetIndexMap(Sheet effectiveSheet) {
        Map<String, Integer> indexMap = new LinkedHashMap<>(16);
        for (int i = 0; i < effectiveSheet.getMaxColumnCount(); i++) {
            Cell cell = effectiveSheet.getCell(0, i);
            if (cell != null && cell.getUserObject("entitysign") != null) {
                String sign = (String) cell.getUserObject("entitysign");
                //不是手工录入列且是维度列的，那么需要用维度number作为key
                if (StringUtils.isNotEmpty(sign) && sign.startsWith("bcm_") && !"bcm_mergenode".equals(sign)) {
                    // Signs starting with "bcm_", other than "bcm_mergenode", are keyed by the
                    // number of the cell's first dimension, so such a header cell needs a
                    // dimension attached.
                    indexMap.put(cell.getDimension(0).getNumber(), i);
                } else {
                    indexMap.put(sign, i);
                }
            }
        }
        return indexMap;
    }

    /**
     * 构建手工录入分录查询字段
     *
     * @param adjust 调整单
     * @return 字段集合
     */
    private static Set<String> buildManualAdjustEntrySelectField(AdjustModel adjust) {
        // A set is used, so a field named by two dimensions is selected once.
        Set<String> selectFields = new HashSet<>(35);
        selectFields.add("groupnum");
        selectFields.add("dseq");
        selectFields.add("description");
        selectFields.add("isdefaultcurrency");
        for (SpreadDimensionEntry spread : adjust.getSpreadDimensionEntries()) {
            // 针对自定义成员树
            if ("bcm_userdefinedmembertree".equals(spread.getDimension().getMemberEntityNumber())) {
                // User-defined member tree dimensions read their mapped field; all other
                // dimensions read the lower-cased dimension number, which writeEntryData uses as
                // its fallback field.
                selectFields.add(spread.getDimension().getFieldmapped());
            } else {
                selectFields.add(spread.getDimension().getNumber().toLowerCase(Locale.ENGLISH));
            }
        }

        // 币种信息
        selectFields.add("currency");
        // currency.number is what writeEntryData uses to build the suffixed column keys for
        // non-default currencies.
        selectFields.add("currency.number");
        selectFields.add("cvtbeforedebit");
        selectFields.add("cvtbeforecredit");
        selectFields.add("cvtbeforesummoney");
        selectFields.add("rate");
        selectFields.add("debit");
        selectFields.add("credit");
        selectFields.add("summoney");

        // 分录行类型
        selectFields.add("entryrowtype");
        // 分录来源
        selectFields.add("entrysource");
        // 关联主附联动
        selectFields.add("linksource");
        // 是否手工修改
        selectFields.add("ischanged");
        // 备注
        selectFields.add("calculatecontent");
        // 规则表达式
        selectFields.add("ruleexpr");
        // 分录标识：分组号!序号
        selectFields.add("concat(groupnum,concat('!', dseq)) as sign");
        // The computed "sign" alias (groupnum!dseq) is what buildAdjustSpreadEntry uses to link
        // rows across its buckets.
        return selectFields;
    }


    /**
     * 根据行号列号获取单元格
     *
     * @param spreadManager 电子表格管理类
     * @param row           行号
     * @param col           列号
     * @return 单元格
     */
    public static Cell getCell(SpreadManager spreadManager, int row, int col) {
        // Always reads from the first sheet, the one the builder writes.
        return spreadManager.getBook().getSheet(0).getCell(row, col);
    }

    /**
     * 设置结构单元格值
     *
     * @param dimCell      结构单元格
     * @param dim          结构
     * @param dimMemNode 结构成员
     * @return 结构单元格
     */
    public static Cell setDimensionCellValue(Cell dimCell, Dimension dim, IDNumberTreeNode dimMemNode) {
        // A null cell is returned as it is. Otherwise all user objects and dimensions are cleared
        // first, so a missing or not-found member leaves the cell with no stale member data.
        if (dimCell != null) {
            dimCell.clearAllUserObject();
            dimCell.clearMembersOfUserObject();
            dimCell.getDimensions().clear();
            if (dimMemNode != null && dimMemNode != IDNumberTreeNode.NotFoundTreeNode) {
                dimCell.setUserObject("membid", dimMemNode.getId());
                dimCell.setUserObject("membname", dimMemNode.getName());
                dimCell.setUserObject("membnumber", dimMemNode.getNumber());
                // The entitysign of a data cell is the member entity number of its dimension,
                // unlike the header cell, which uses the spread entry number.
                dimCell.setUserObject("entitysign", DimensionServiceHelper.getDimMembEntityNumByDimNum(dim.getNumber()));
                // The same thread-cache key as setColumnHeadCell, so the header and data cells of
                // a column share one IDimension.
                IDimension spreadDim = ThreadCache.get(dim.getNumber(),
                        () -> ObjectConvertUtils.toIDimension(dim));
                // DimMember objects are cached per member node for the thread, so repeated members
                // on many rows reuse one object.
                DimMember dimMember = ThreadCache.get(dimMemNode,
                        () -> new DimMember(dimMemNode.getName(), dimMemNode.getNumber(), null, spreadDim));
                dimCell.addDim2UserObject(dimMember);
                dimCell.addDimension(spreadDim);
            }
        }
        return dimCell;
    }

    /**
     * 获取维度成员展示样式map
     *
     * @param modelId 模型id
     * @return key->value 维度编码->(是否显示编码, 是否显示名称)
     */
    public static Map<String, Pair<Boolean, Boolean>> getDimShowTypeMap(Long modelId) {
        // The style map is cached per thread under modelId + "_adjustShowtype", so bcm_spreadstyle
        // is queried at most once per model on a thread.
        return ThreadCache.get(modelId + "_adjustShowtype", () -> {
            Map<String, Pair<Boolean, Boolean>> styleMap = new HashMap<>(16);
            DynamicObjectCollection spreadStyles = QueryServiceHelper
                    .query("bcm_spreadstyle", "dimension.number,isshownumber, isshowname", new QFilter("model", "=", modelId).toArray());

            for (DynamicObject spreadStyle : spreadStyles) {
                // If two style rows name the same dimension, the later row overwrites the earlier
                // one.
                styleMap.put(spreadStyle.getString("dimension.number"), Pair.onePair(spreadStyle.getBoolean("isshownumber"), spreadStyle.getBoolean("isshowname")));
            }

            return styleMap;
        });
    }

}
