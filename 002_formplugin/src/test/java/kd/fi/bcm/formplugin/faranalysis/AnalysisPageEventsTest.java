/*
 * Fires front-end events at the analysis page's custom control and checks what the page sends
 * back, read through sent(). Setup saves a model and one analysis numbered MA01; tests that need
 * datasets or sample data save or load them before opening a page. Each event is a customEvent
 * call carrying a JSON string. Dialogs the page asks for are read from getShownForms and answered
 * either by opening them with FormView.open or by feeding closedCallBack, after which the page's
 * reply is read again. Every test opens its own page.
 */
package kd.fi.bcm.formplugin.faranalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.starter.Start;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * The events an analysis page gets from its front end: a new item id, copied items, the map mapping dialog and its
 * result sent back to the page, the preview (straight, or after its parameter dialog), an item refreshed from its
 * dataset (its variables, or the source model's cube), opening a linked analysis in a tab (or the message when it is
 * gone); unknown events are dropped.
 */
class AnalysisPageEventsTest {

    /**
     * Shared by every test: openPage passes modelId, and the linked-analysis test expects
     * analysisId in the opened tab.
     */
    private static long modelId;
    private static long analysisId;

    @BeforeAll
    static void modelWithAnAnalysis() {
        // The store and a request context for user 1 must exist before the setup records are
        // saved.
        Store.init();
        RequestContext.create(true).setUserId("1");
        modelId = GlobalIdUtil.genGlobalLongId();
        analysisId = GlobalIdUtil.genGlobalLongId();
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("fidm_model");
        model.set("id", modelId);
        model.set("number", "FAR05");
        model.set("modeltype", 1);
        DynamicObject analysis = BusinessDataServiceHelper.newDynamicObject("far_myanalysis");
        analysis.set("id", analysisId);
        analysis.set("model", modelId);
        analysis.set("number", "MA01");
        analysis.set("name", "Revenue analysis");
        // The analysis is saved under number MA01, the number the linked-analysis event later asks
        // for.
        SaveServiceHelper.save(new DynamicObject[]{model, analysis});
    }

    private static FormView openPage() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("far_myanalysisview");
        // The model id goes in as dmmodelid; the parent is a blank app home view, which is where
        // the linked-analysis tab is shown.
        p.setCustomParam("dmmodelid", modelId);
        p.setCustomParam("appId", "far");
        return FormView.open(p, FormView.blank("far_apphome", null));
    }

    private static JSONObject sent(FormView view) {
        // Returns the data the page last set on the custom control, or null when nothing was set.
        return (JSONObject) ((CustomControl) view.getControl("customcontrolap")).getData();
    }

    @Test
    void itemIdAndMapMappingGoBackToThePage() {
        FormView page = openPage();
        // The reply echoes the caller's primaryKey k1 and carries a new itemId made only of
        // digits.
        page.customEvent("customcontrolap", "EVENT_GETITEMID", "{\"type\":\"analysis_pie_chart_pie\",\"primaryKey\":\"k1\"}");
        assertEquals("k1", sent(page).getString("primaryKey"));
        assertTrue(sent(page).getJSONObject("data").getString("itemId").matches("\\d+"));

        // An empty dimension number is refused with a message and shows no dialog, which is why
        // the mapping dialog opened next is shown form 0.
        page.customEvent("customcontrolap", "EVENT_SAVE_MAP_MAPPING", "{\"id\":\"item9\",\"dimNumber\":\"\"}");
        assertEquals("请选择位置。", page.getMessages().get(0)[1]);
        page.customEvent("customcontrolap", "EVENT_SAVE_MAP_MAPPING", "{\"id\":\"item9\",\"dimNumber\":\"Entity\","
                + "\"address\":[\"Beijing\",\"Hubei\"],\"mapping\":{\"Beijing\":{\"id\":\"11\",\"number\":\"BJ\",\"name\":\"Beijing Co\"}}}");
        // Opening the requested dialog with the page as parent routes its OK result back to the
        // page.
        FormView mapping = FormView.open(page.getShownForms().get(0), page);
        ((EntryGrid) mapping.getControl("entryentity")).selectRows(1);
        mapping.click("btn_ok");

        // After the dialog's OK the page posts its second message and sends the returned mapping
        // with the item's id, item9, as primaryKey.
        assertEquals("保存成功。", page.getMessages().get(1)[1]);
        JSONObject result = sent(page);
        assertEquals("item9", result.getString("primaryKey"));
        // Converted with JSON.toJSON so the sent data can be read as a JSONObject whatever type it
        // was sent as.
        JSONObject returned = (JSONObject) JSON.toJSON(result.get("data"));
        assertEquals("Entity", returned.getString("mappingDim"));
        assertEquals("BJ", returned.getJSONObject("data").getJSONObject("Beijing").getString("number"));
        assertTrue(returned.getJSONObject("data").containsKey("Hubei"));
    }

    @Test
    void copiedItemsGetNewIdsAndKeepTheirLinks() {
        FormView page = openPage();
        // Three items: Node (id 2) is a child of Tree (id 1) with a line from 1 to 2, and Stray
        // points to parent 9, which is not among the copied items.
        page.customEvent("customcontrolap", "EVENT_COPY", "{\"itemList\":[{\"id\":\"2\",\"pid\":\"1\",\"name\":\"Node\","
                + "\"c\":{\"lineList\":[{\"from\":\"1\",\"to\":\"2\"}]}},{\"id\":\"1\",\"pid\":\"0\",\"name\":\"Tree\"},"
                + "{\"id\":\"3\",\"pid\":\"9\",\"name\":\"Stray\"}]}");
        // The reply keeps the input order: Node, Tree, Stray.
        com.alibaba.fastjson.JSONArray items = (com.alibaba.fastjson.JSONArray) JSON.toJSON(sent(page).get("data"));
        JSONObject node = items.getJSONObject(0);
        JSONObject tree = items.getJSONObject(1);
        // Copied names get the suffix _copy, so Node becomes Node_copy.
        assertEquals("Node_copy", node.getString("name"));
        assertTrue(!"1".equals(tree.getString("id")) && !"2".equals(node.getString("id")));
        // Node's pid is rewritten to Tree's new id and Tree keeps the root pid 0. Stray keeps pid
        // 9 because no copied item had id 9. The line's from and to ends are remapped the same
        // way.
        assertEquals(tree.getString("id"), node.getString("pid"));
        assertEquals("0", tree.getString("pid"));
        assertEquals("9", items.getJSONObject(2).getString("pid"));
        JSONObject line = node.getJSONObject("c").getJSONArray("lineList").getJSONObject(0);
        assertEquals(tree.getString("id"), line.getString("from"));
        assertEquals(node.getString("id"), line.getString("to"));
    }

    @Test
    void previewAsksForParametersWhenThePageHasQueryDimensions() {
        FormView page = openPage();
        // An empty dimList needs no parameters, so the preview is sent at once with dataType
        // DATA_PREVIEW and the given chapterId 5.
        page.customEvent("customcontrolap", "EVENT_PREVIEW", "{\"queryConfig\":{\"dimList\":[]},\"itemList\":[{\"id\":\"i1\"}],\"chapterId\":5}");
        assertEquals("DATA_PREVIEW", sent(page).getString("dataType"));
        assertEquals(5L, sent(page).getLongValue("chapterId"));

        String withDims = "{\"queryConfig\":{\"dimList\":[{\"shortNumber\":\"E\",\"number\":\"Entity\"}]},\"itemList\":[{\"id\":\"i2\"}]}";
        // With one query dimension the page shows the parameter dialog instead, passing the whole
        // request string as previewData and designanalysis as previewsource.
        page.customEvent("customcontrolap", "EVENT_PREVIEW", withDims);
        FormShowParameter dialog = page.getShownForms().get(0);
        assertEquals("far_preview_config", dialog.getFormId());
        assertEquals(withDims, (String) dialog.getCustomParam("previewData"));
        assertEquals("designanalysis", (String) dialog.getCustomParam("previewsource"));
        // Simulates the dialog closing with a serialized map; the page then sends the preview
        // built from previewresult, so item i3 is what arrives.
        java.util.Map<String, String> answer = new java.util.HashMap<>();
        answer.put("previewsource", "designanalysis");
        answer.put("previewresult", "{\"queryConfig\":{\"dimList\":[]},\"itemList\":[{\"id\":\"i3\"}]}");
        page.closedCallBack("far_preview_config", kd.fi.bcm.common.util.ObjectSerialUtil.toByteSerialized(answer));
        assertEquals("i3", sent(page).getJSONArray("itemList").getJSONObject(0).getString("id"));
    }

    /**
     * Fires a refresh of data point i1, which carries an old error, against the given dataset id.
     * varParams is raw text appended inside the dataset object, so it must start with a comma or
     * be empty. The refreshed value is returned in a normalized form.
     */
    private static String refresh(FormView page, long datasetId, String varParams) {
        page.customEvent("customcontrolap", "EVENT_ITEM_REFRESH", "{\"primaryKey\":\"p1\",\"item\":{\"id\":\"i1\","
                + "\"type\":\"analysis_data_point\",\"error\":{\"msg\":\"old\"},\"dataset\":{\"id\":" + datasetId + varParams + "}}}");
        JSONObject item = sent(page).getJSONObject("data").getJSONObject("item");
        // A successful refresh sends the item back without its error field.
        assertNull(item.get("error"));
        // stripTrailingZeros then toPlainString turns, for example, 150.0000 into 150 rather than
        // 1.5E+2, so values compare as plain text.
        return new java.math.BigDecimal(item.getJSONObject("data").getString("value")).stripTrailingZeros().toPlainString();
    }

    @Test
    void refreshedDataPointShowsItsDatasetValueWithTheItemsVariables() {
        long datasetId = GlobalIdUtil.genGlobalLongId();
        long variableId = GlobalIdUtil.genGlobalLongId();
        // The variable GROWTH has default 30 and is linked to the dataset through the
        // fidm_dataset_variable row below.
        DynamicObject variable = BusinessDataServiceHelper.newDynamicObject("fidm_disc_variable");
        variable.set("id", variableId);
        variable.set("model", modelId);
        variable.set("number", "GROWTH");
        variable.set("defaultvalue", "30");
        DynamicObject dataset = BusinessDataServiceHelper.newDynamicObject("fidm_dataset");
        dataset.set("id", datasetId);
        dataset.set("discmodel", modelId);
        dataset.set("number", "DS1");
        dataset.set("type", "1");
        DynamicObject single = BusinessDataServiceHelper.newDynamicObject("fidm_dataset_single");
        single.set("dataset", datasetId);
        // The single expression adds the GROWTH variable to 120.
        single.set("expression", "120+$GROWTH$");
        DynamicObject uses = BusinessDataServiceHelper.newDynamicObject("fidm_dataset_variable");
        uses.set("dataset", datasetId);
        uses.set("variable", variableId);
        SaveServiceHelper.save(new DynamicObject[]{variable, dataset, single, uses});

        FormView page = openPage();
        // Without varParams the default applies: 120 + 30 = 150. With GROWTH set to 5 the result
        // is 120 + 5 = 125; OTHER is not a variable of the dataset and leaves the result
        // unchanged.
        assertEquals("150", refresh(page, datasetId, ""));
        assertEquals("125", refresh(page, datasetId, ",\"varParams\":[{\"number\":\"GROWTH\",\"value\":\"5\"},{\"number\":\"OTHER\",\"value\":\"9\"}]"));
    }

    @Test
    void refreshedDataPointOfADimensionCombinationReadsTheSourceModelsCube() throws Exception {
        // Sample data is loaded only when model 9100 is absent, so a store that already holds it
        // is not loaded twice.
        if (!QueryServiceHelper.exists("bcm_model", new QFilter("id", "=", 9100L).toArray())) {
            Start.loadData("samples/model.json");
        }
        long datasetId = GlobalIdUtil.genGlobalLongId();
        DynamicObject dataset = BusinessDataServiceHelper.newDynamicObject("fidm_dataset");
        dataset.set("id", datasetId);
        dataset.set("discmodel", modelId);
        dataset.set("number", "DSC");
        dataset.set("type", "1");
        DynamicObject single = BusinessDataServiceHelper.newDynamicObject("fidm_dataset_single");
        single.set("dataset", datasetId);
        // With these source fields the expression is a member combination read from model 9100's
        // cube, per the value asserted below.
        single.set("datasrctype", "1");
        single.set("datasrcid", 9100L);
        // Comma-separated dimension.member pairs; the sample data yields 50 for this combination.
        single.set("expression", "E.E02,A.A1001,P.M_M01");
        SaveServiceHelper.save(new DynamicObject[]{dataset, single});
        assertEquals("50", refresh(openPage(), datasetId, ""));
    }

    @Test
    void linkedAnalysisOpensInATabOrIsReportedGone() {
        FormView page = openPage();
        // The linked analysis is shown on the parent home view, not on the page itself.
        FormView home = (FormView) page.getParentView();
        page.customEvent("customcontrolap", "EVENT_MYANALYSIS", "{\"number\":\"MA01\"}");
        FormShowParameter tab = home.getShownForms().get(0);
        assertEquals("far_myanalysisview", tab.getFormId());
        // The page id is the analysis id followed by the form id; for an id of 123 it would be
        // 123far_myanalysisview.
        assertEquals(analysisId + "far_myanalysisview", tab.getPageId());
        assertEquals("Revenue analysis", tab.getCaption());
        assertEquals(Long.valueOf(analysisId), (Long) tab.getCustomParam("myAnalysisId"));

        // An unknown number posts the page's first message.
        page.customEvent("customcontrolap", "EVENT_MYANALYSIS", "{\"number\":\"GONE\"}");
        assertEquals("关联的分析报告不存在或已删除，请检查数据链接是否正确。", page.getMessages().get(0)[1]);
        // No message is added for the unknown event. Neither it nor the link events set data on
        // the control, so sent() is still null and the message count stays at one.
        page.customEvent("customcontrolap", "NO_SUCH_EVENT", "{}");
        assertEquals(1, page.getMessages().size());
        assertNull(sent(page));
    }
}
