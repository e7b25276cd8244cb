/*
 * Renders the cells of a check-report list and adds two result columns to it, and applies batch
 * notes to check-report records. packageData runs once per cell: it fills the left and right
 * template-text columns that createListColumns inserts with parsed formula values, and it
 * reformats amount, formula, note and Chinese-formula columns. openBatchNoteView stores the
 * selected ids in the page cache under BATCH_NOTE_IDS and opens a modal note form.
 * batchNoteReports saves the notes, sets some reports to pass, and removes that cache entry only
 * after a successful save. appendNote builds each note line and enforces the length limit.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListColumnContext;
import kd.bos.list.TemplateTextListColumn;
import kd.bos.list.column.ListTemplateTextColumnDesc;
import kd.bos.list.column.TemplateTextItem;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.ChkResultMapFormulaModel;
import kd.fi.bcm.business.chkcheck.util.CheckedFormulaUtil;
import kd.fi.bcm.business.chkcheck.util.FormulaAnalyseUtil;
import kd.fi.bcm.business.chkcheck.util.NumberQuantileValueUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.chkcheck.CHKCheckEffectEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class ChkCheckReportListHelper {

    private static final Log LOG = LogFactory.getLog(ChkCheckReportListHelper.class);
    /**
     * Page-cache key shared by two methods: openBatchNoteView writes the serialized ids under it,
     * and batchNoteReports removes it after a successful save.
     */
    private static final String BATCH_NOTE_IDS = "batchNoteIds";

    /** 全角逗号 */
    private static final String COMMA = "，";


    /**
     * Two independent blocks run in turn. A template-text column gets a TemplateTextItem with a
     * template and data items, and a plain column may get a reformatted string.
     */
    public static void packageData(PackageDataEvent e) {
        if (e.getSource() instanceof ListTemplateTextColumnDesc) {
            TemplateTextItem templateTextItem = new TemplateTextItem();
            List<Map<String, Object>> data = new ArrayList<>(10);
            // The same field key selects both the evaluated result and the full formula of this
            // row, so a left and a right column each get their own side of the equation.
            String fieldKey = ((ListTemplateTextColumnDesc) e.getSource()).getFieldKey();
            String result = FormulaAnalyseUtil.getResult(e, fieldKey);
            String formula = FormulaAnalyseUtil.getFullFormula(e, fieldKey);
            // With no formula there is nothing to parse, so an empty template and one placeholder
            // item keyed "r" are set.
            if (StringUtils.isEmpty(formula)) { // 单独的逻辑校验规则号、id
                templateTextItem.setTem("");
                Map<String, Object> map = new HashMap<>();
                map.put("key", "r");
                map.put("id", "rid");
                map.put("text", "");
                data.add(map);
            } else if (result.contains("kd.fi.bcm.business.formula.calculate.exception.InvalidParamException: ")) { // 参数异常时只显示异常信息
                // Only the exception message is shown: the class prefix is stripped and the data
                // list stays empty.
                templateTextItem.setTem(result.replace("kd.fi.bcm.business.formula.calculate.exception.InvalidParamException: ", ""));
            } else if (CheckedFormulaUtil.isJudgeFormula(formula.toUpperCase(Locale.ENGLISH)) || StringUtils.isEmpty(e.getRowData().getString("resultmap"))) { // 判断公式或结果表为空时按公式表达式解析
                // The model splits the formula and its result into key-to-value pairs. Each pair
                // becomes one item; an empty value means that sub-expression failed, so the whole
                // result text is shown instead.
                ChkResultMapFormulaModel mapFormulaModel = new ChkResultMapFormulaModel(formula, result);
                templateTextItem.setTem(mapFormulaModel.getFormulaExpression());
                for (Map.Entry<String, String> entry : mapFormulaModel.entrySet()) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("key", entry.getKey());
                    map.put("id", e.getRowData().getLong("id"));
                    if (StringUtils.isEmpty(entry.getValue())) { // 表达式执行失败
                        map.put("text", result);
                    } else {
                        map.put("text", NumberQuantileValueUtil.change2QuantileValue(entry.getValue()));
                    }
                    data.add(map);
                }
            } else { // 校验结果表存在的话优先直接拿出来使用
                // When a stored result map exists and the formula is not a judge formula, the
                // stored values are used rather than reparsing the expression.
                String resultMap = e.getRowData().getString("resultmap");
                FormulaAnalyseUtil.packageFormulaResult(e, data, result, resultMap, fieldKey, templateTextItem);
            }
            // Runs for every branch. For the exception branch it sets an empty list.
            templateTextItem.setData(data);
            e.setFormatValue(templateTextItem);// 数据
        }

        // Not an else branch. A source that also matches ColumnDesc has its format value set again
        // here for the listed keys.
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            if ("chkformula.allowamount".equals(key) || "calcresultexpr".equals(key)) {
                // Expects the row to hold a non-null value for this key. The value is reformatted
                // as a quantile number without trailing zeros.
                String value = e.getRowData().get(key).toString();
                value = NumberQuantileValueUtil.change2QuantileValueNoEndZero(value);
                e.setFormatValue(value);
            }
            if ("fulllformula".equals(key) || "fullrformula".equals(key)) {
                String value = e.getRowData().get(key).toString();
                value = ChkCheckServiceHelper.transferXFromula(value);
                e.setFormatValue(value);
            }
            // An empty note is shown as the localized word for none instead of a blank cell.
            if ("note".equals(key) && StringUtils.isEmpty(e.getFormatValue().toString())) {
                e.setFormatValue(ResManager.loadKDString("无", "ChkCheckReportListHelper_1", "fi-bcm-business", new Object[0]));// 无
            }
            if ("chkformula.chineseformula".equals(key)) {
                // Reads the row field "chineseformula", not the column key. If that field is
                // empty, the default format value is kept.
                String chineseFormula = e.getRowData().getString("chineseformula");
                if (StringUtils.isNotEmpty(chineseFormula)) {
                    e.setFormatValue(chineseFormula);
                }
            }
        }
    }

    /**
     * Both columns get a non-null context, and their list field keys match the field keys that
     * packageData reads through getFieldKey.
     */
    public static void createListColumns(BeforeCreateListColumnsArgs e) {
        TemplateTextListColumn leftResultColumn = new TemplateTextListColumn();
        leftResultColumn.setListFieldKey("leftresultcol");
        leftResultColumn.setKey("leftresultcol");
        leftResultColumn.setCaption(new LocaleString(ResManager.loadKDString("左等式结果", "ChkCheckReportListHelper_2", "fi-bcm-business", new Object[0])));
        leftResultColumn.setContext(new ListColumnContext(null, false));
        TemplateTextListColumn rightResultColumn = new TemplateTextListColumn();
        rightResultColumn.setListFieldKey("rightresultcol");
        rightResultColumn.setKey("rightresultcol");
        rightResultColumn.setCaption(new LocaleString(ResManager.loadKDString("右等式结果", "ChkCheckReportListHelper_3", "fi-bcm-business", new Object[0])));
        rightResultColumn.setContext(new ListColumnContext(null, false));
        // 插入到列表的第 5、6 列
        e.getListColumns().add(4, leftResultColumn);
        // The list must already hold at least four columns. Left is inserted first at index 4 so
        // that right, at index 5, lands directly after it.
        e.getListColumns().add(5, rightResultColumn);
    }

    /**
     * 打开批注页面
     */
    public static void openBatchNoteView(IFormPlugin plugin, IFormView view, Object[] ids) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_chkforcepassnote");
        showParameter.setCaption(ResManager.loadKDString("批量批注", "ChkCheckReportListHelper_4", "fi-bcm-business", new Object[0]));
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "btn_batchnote"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The ids are cached before the modal opens. The close callback "btn_batchnote" returns
        // control to the plugin, which can read them back.
        view.getPageCache().put(BATCH_NOTE_IDS, ObjectSerialUtil.toByteSerialized(ids));
        view.showForm(showParameter);
    }

    /**
     * 批量批注报告
     */
    public static void batchNoteReports(IFormView view, Object[] ids, String note, long modelId, long cslschemeId) {
        // Null or empty ids end the call with no save and no message.
        if (ids == null || ids.length <= 0) {
            return;
        }
        DynamicObject[] reports = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("bcm_chkreport"));
        // Loading nothing means the selected records no longer exist, so the user is asked to
        // refresh.
        if (reports == null || reports.length == 0) {
            throw new KDBizException(ResManager.loadKDString("勾稽报告已经刷新，请刷新列表后重试。", "CheckUpChkReportPlugin_38", "fi-bcm-formplugin", new Object[0]));
        }
        boolean isNeedDealChkSts = false;
        long senceId = 0;
        long yearId = 0;
        long periodId = 0;
        List<DynamicObject> dyns = new ArrayList<>(10);
        // Every report gets the note appended, never overwritten. Only reports whose formula
        // effect is NoteAndReport are set to pass and collected. Scenario, year and period come
        // from the last such report, so all collected reports are handled as one context.
        for (DynamicObject r : reports) {
            r.set("note", appendNote(r.getString("note"), note,false));
            CHKCheckEffectEnum ce = CHKCheckEffectEnum.getCHKCheckEffectByIndex(r.getString("chkformula.chkeffecttype"));
            if (CHKCheckEffectEnum.NoteAndReport == ce) { // 批注拉平
                r.set("chkresulttype", ChkResultTypeEnum.PASS.getIndex());
                isNeedDealChkSts = true;
                senceId = r.getLong("scenario.id");
                yearId = r.getLong("year.id");
                periodId = r.getLong("period.id");
                dyns.add(r);
            }
        }

        ILogService logService = ServiceFactory.getService(ILogService.class);
        String opName = ResManager.loadKDString("批量批注", "ChkCheckReportListHelper_4", "fi-bcm-business", new Object[0]);

        // Status handling and the save share one transaction. Any exception marks rollback, is
        // logged, and is replaced by a generic business exception, so no cache removal or log
        // entries follow.
        try (TXHandle txHandle = TX.required()) {
            try {
                if (isNeedDealChkSts) {
                    ChkCheckStatusHelper.dealChkStsAfterChangeReport(modelId, senceId, yearId, periodId, cslschemeId, dyns.toArray(new DynamicObject[0]));
                }
                SaveServiceHelper.save(reports);
                view.showSuccessNotification(ResManager.loadKDString("批量批注操作成功。", "ChkCheckReportListHelper_5", "fi-bcm-business", new Object[0]));
            } catch (Exception e1) {
                txHandle.markRollback();
                LOG.error("-->批量批注操作失败:",e1);
                throw new KDBizException(ResManager.loadKDString("批量批注操作失败。", "ChkCheckReportListHelper_6", "fi-bcm-business", new Object[0]));
            }
            // Reached only after success. One operation-log entry is written per report, with the
            // formula number and name.
            view.getPageCache().remove(BATCH_NOTE_IDS);
            for (DynamicObject r : reports) {
                AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, String.format(ResManager.loadKDString("%1$s  %2$s，批量批注操作成功。", "ChkCheckReportListHelper_7", "fi-bcm-business", new Object[0]), r.get("chkformula.number"), r.get("chkformula.name")), modelId, view.getModel().getDataEntityType().getName());
                logService.addLog(logInfo);
            }
        }
    }

    /**
     * 追加批注，附带当前用户名和时间
     *
     * @param note       原始批注
     * @param newNote    新加的批注
     * @param isOverwrite   是否覆盖原批注
     * @return 处理后的批注
     */
    public static String appendNote(String note, String newNote, boolean isOverwrite) {
        // When appending, for example, a note "a" plus newNote "ok" from user u gives
        // "aok，u，<time>" followed by a line separator. When overwriting, the old note is dropped,
        // and an empty newNote yields "". When appending, an empty newNote returns the original
        // note unchanged.
        DateTimeFormatter dtFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String formatTime = LocalDateTime.now().format(dtFormat);
        String finalNote = null;
        if (isOverwrite) {
            finalNote = StringUtils.isEmpty(newNote) ? "" : newNote + COMMA + RequestContext.get().getUserName() + COMMA + formatTime + System.lineSeparator();
        } else {
            finalNote = StringUtils.isEmpty(newNote) ? note : note + newNote + COMMA + RequestContext.get().getUserName() + COMMA + formatTime + System.lineSeparator();
        }
        // The 2000-character limit applies to the whole combined note, so repeated appends can
        // reach it. The call throws rather than truncating, which aborts batchNoteReports before
        // anything is saved.
        if (finalNote.length() > 2000) {
            throw new KDBizException(ResManager.loadKDString("批注长度超长，请检查。", "ChkCheckReportListHelper_8", "fi-bcm-business", new Object[0]));
        }
        return finalNote;
    }

}
