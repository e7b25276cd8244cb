/*
 * Drives the Office client's web API end to end against a store seeded once before all tests. Each
 * test builds a JSON request, hands it to the dispatcher or to the plugin's service entry, and
 * then checks the reply and the rows left in the store. The static ids set in
 * twoModelsAndARootCatalog are shared by all tests, and tests add rows to that one store without
 * removing most of them, so each test uses its own numbers and names. Helpers save and query rows
 * directly to set up preconditions such as grants, reports or chapters that the API calls then
 * meet. The sample consolidation data is loaded lazily by sampleModel, only for the tests that
 * call it.
 */
package kd.fi.bcm.formplugin.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.Store;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.starter.Start;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.excel.dto.AbstractDimMember;
import kd.fi.bcm.formplugin.excel.dto.AbstractDimension;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.fidm.CatalogSimple;
import kd.fi.bcm.formplugin.excel.dto.fidm.ChapterSimple;
import kd.fi.bcm.formplugin.excel.dto.fidm.Model;
import kd.fi.bcm.formplugin.excel.dto.fidm.Module;
import kd.fi.bcm.formplugin.excel.dto.fidm.ModuleSimple;
import kd.fi.bcm.formplugin.excel.dto.fidm.PermissionClass;
import kd.fi.bcm.formplugin.excel.dto.fidm.Report;
import kd.fi.bcm.formplugin.excel.dto.fidm.ReportSimple;
import kd.fi.bcm.formplugin.excel.dto.fidm.Template;
import kd.fi.bcm.formplugin.excel.dto.fidm.Variable;

/**
 * The Office client's web API: every method but checkLicense starts with the licence check, which refuses here; past
 * the checks (the model check is reached on its own) the dispatcher runs the methods on a disclosure model the user
 * manages ("mine") or one he does not ("other").
 */
class ExcelPluginTest {

    /**
     * Set once in setup; the bcm_modelperm row saved there ties this model to user 1, which is
     * what lets most tests pass the model check.
     */
    private static long mine;
    /**
     * Saved with the same fields as mine but with no bcm_modelperm row, so calls on it show the
     * refusals; some tests grant narrower rights on it through perm_grant or permission-class
     * rows.
     */
    private static long other;
    /**
     * Root template catalog of mine; saveCatalog hangs new catalogs under it, and it starts as a
     * leaf so the tests can watch isleaf change with its children.
     */
    private static long rootId;
    /**
     * Permission class of mine linked to new catalogs; tests also use permClassId + 1 and + 2 as
     * class ids that appear only in bcm_permclass_entity and bcm_permclass_user rows.
     */
    private static long permClassId;

    /**
     * Runs once before all tests: initialises the store, makes a request context for user 1, then
     * seeds the two models and the rows that hang off them, each row storing ids returned by the
     * saves before it.
     */
    @BeforeAll
    static void twoModelsAndARootCatalog() {
        // Comes first because every save below writes into this store.
        Store.init();
        // User id 1 matches the 1L written into the user fields of the permission rows here and in
        // the tests, and the submitter and commitor ids the tests later expect.
        RequestContext.create(true).setUserId("1");
        mine = save("fidm_model", "number", "DM01", "apptype", "1", "modeltype", 1, "status", "1").getLong("id");
        other = save("fidm_model", "number", "DM02", "apptype", "1", "modeltype", 1, "status", "1").getLong("id");
        // Grants user 1 on mine in app fidm; other gets no such row, which is the difference the
        // model-check tests rely on.
        save("bcm_modelperm", "fidmmodel", mine, "app", "fidm", "user", 1L);
        // Saved as a leaf at level 1 with longnumber equal to its number; the catalog test expects
        // children to get longnumber ROOT.child at level 2.
        rootId = save("fidm_tmplcatalog", "model", mine, "number", "ROOT", "name", "Catalogs", "longnumber", "ROOT", "level", 1, "isleaf", true,
                "catalogtype", "1").getLong("id");
        permClassId = save("bcm_permissionclass", "fidmmodel", mine, "app", "fidm", "number", "P01").getLong("id");
    }

    /**
     * Builds a new row from alternating field names and values and saves it; an odd-length list
     * throws ArrayIndexOutOfBoundsException when the last name has no value. For example save("x",
     * "number", "A", "level", 1) sets number to A and level to 1, and tests read the saved id from
     * the returned row.
     */
    private static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        // Steps by two: the even index holds the field name, the next one its value.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    /**
     * Reads only the named fields of the row with that id; the delete tests assert null here to
     * prove a row is gone.
     */
    private static DynamicObject row(String entity, Object id, String fields) {
        return QueryServiceHelper.queryOne(entity, fields, new QFilter("id", "=", id).toArray());
    }

    /**
     * True when any row of the entity has the field equal to the value, used both for setup guards
     * and for checking cascades.
     */
    private static boolean exists(String entity, String field, Object value) {
        return QueryServiceHelper.exists(entity, new QFilter(field, "=", value).toArray());
    }

    /** The request's JSON as the client sends it (written with ' for ", args formatted in), parsed as the host does. */
    private static Map<String, Object> request(String json, Object... args) {
        // Quotes are swapped before formatting, so a ' inside a formatted argument also becomes a
        // double quote; arguments must therefore carry no quotes of their own.
        return (Map<String, Object>) Start.value(String.format(json.replace('\'', '"'), args));
    }

    /**
     * Returns whatever the handler returns, a list, a DTO or an ExcelApiOutput; dispatcher-level
     * and some handler-level failures arrive as thrown KDBizException, which tests catch with
     * assertThrows.
     */
    private static Object call(String method, String param, Object... args) throws Exception {
        // The param text goes in unquoted, so it must itself be a JSON value, usually an object
        // whose %d and %s are filled from args.
        return ExcelDispatcher.getInstance().invoke(request("{'method':'" + method + "','param':" + param + "}", args));
    }

    /**
     * For handlers that report failure in the output's message instead of throwing; any other
     * return type fails here with ClassCastException.
     */
    private static ExcelApiOutput out(String method, String param, Object... args) throws Exception {
        return (ExcelApiOutput) call(method, param, args);
    }

    /**
     * Runs the plugin's private checkModel on a full request map, with method and AppId, so tests
     * see which requests pass without running a handler. The tests expect null for a pass, and a
     * refusal thrown inside is turned into its message, so both outcomes compare as plain values.
     */
    private static Object checkModel(String json, Object... args) throws Exception {
        Method check = ExcelPlugin.class.getDeclaredMethod("checkModel", Map.class);
        // Needed because checkModel is private; without it invoke throws IllegalAccessException.
        check.setAccessible(true);
        try {
            return check.invoke(new ExcelPlugin(), request(json, args));
        } catch (InvocationTargetException e) {
            // Reflection wraps whatever checkModel threw; the cause carries the refusal text.
            return e.getCause().getMessage();
        }
    }

    /**
     * Loads the sample consolidation data at most once per store, using the bcm_model row with id
     * 9100 as the marker, so tests that call it in any order share one copy.
     */
    private static void sampleModel() throws Exception {
        if (!exists("bcm_model", "id", 9100L)) {
            Start.loadData("samples/model.json");
        }
    }

    /**
     * Goes through doCustomService rather than the dispatcher, so the licence check runs; the
     * reply is an ApiResponseModel held in the result's data.
     */
    @Test
    void theLicenceRefusalComesBackAndNothingIsWritten() {
        // A write request for AppId 3, refused before any handler runs.
        ApiResponseModel refused = (ApiResponseModel) new ExcelPlugin().doCustomService(request("{'method':'saveTemplateCatalog','AppId':'3',"
                + "'param':{'ModelId':%d,'CatalogId':0,'Number':'LIC','Name':'Refused','ParentId':%d,'PermClassId':0}}", mine, rootId)).getData();
        assertFalse(refused.isSuccess());
        // The refusal text comes back in backData instead of being thrown.
        assertEquals("no licence: user 1 is in no licence group 401", refused.getBackData());
        // No catalog numbered LIC exists, so the refusal happened before anything was saved.
        assertFalse(exists("fidm_tmplcatalog", "number", "LIC"));

        // checkLicense succeeds while reporting hasLicense false, instead of being refused like
        // the write above.
        ApiResponseModel check = (ApiResponseModel) new ExcelPlugin().doCustomService(request("{'method':'checkLicense','param':'3'}")).getData();
        assertTrue(check.isSuccess());
        assertEquals(Boolean.FALSE, ((LicenseCheckResult) check.getBackData()).getHasLicense());
        // With isGzip true the same result arrives as a string of GZip-compressed JSON, which
        // uncompress4GZip and fastjson turn back into an object holding hasLicense.
        Object zipped = ((ApiResponseModel) new ExcelPlugin().doCustomService(request("{'method':'checkLicense','param':'3','isGzip':true}")).getData())
                .getBackData();
        assertEquals(Boolean.FALSE, JSON.parseObject(ObjectSerialUtil.uncompress4GZip((String) zipped)).getBoolean("hasLicense"));

        // A request with no method is not thrown either; it becomes an unsuccessful reply whose
        // text starts with errorMessage:.
        ApiResponseModel noMethod = (ApiResponseModel) new ExcelPlugin().doCustomService(request("{}")).getData();
        assertFalse(noMethod.isSuccess());
        assertTrue(noMethod.getBackData().toString().startsWith("errorMessage:"));
    }

    @Test
    void theModelCheckRefusesAModelTheUserHasNot() throws Exception {
        // Passes because mine has user 1's bcm_modelperm row.
        assertNull(checkModel("{'method':'getTemplateCatalogs','AppId':'3','param':{'ModelId':%d}}", mine));
        // getModels on other still passes while getTemplateCatalogs on other is refused, so the
        // outcome depends on the method named, not only on the model id.
        assertNull(checkModel("{'method':'getModels','AppId':'3','param':{'ModelId':%d}}", other));
        assertEquals("无该体系权限。", checkModel("{'method':'getTemplateCatalogs','AppId':'3','param':{'ModelId':%d}}", other));

        sampleModel();
        // This request uses AppId 1 and the key modelId; for it the grant that counts is a
        // bcm_permrecord row, not bcm_modelperm.
        String members = "{'method':'getMemberByModelId','AppId':'1','param':{'modelId':9100,'dimensionNumber':'Entity'}}";
        assertEquals("无该体系权限。", checkModel(members));
        DynamicObject grant = save("bcm_permrecord", "model", 9100L, "user", 1L);
        // Passes once the bcm_permrecord row links model 9100 to user 1.
        assertNull(checkModel(members));
        // Removes the grant so later tests see model 9100 without it; it runs only if the
        // assertion above passed.
        DeleteServiceHelper.delete("bcm_permrecord", new QFilter("id", "=", grant.getLong("id")).toArray());
    }

    @Test
    void anUnknownMethodIsABusinessError() {
        // An unknown method name is thrown by the dispatcher as KDBizException naming the method,
        // not returned in an output.
        assertEquals("不支持的方法：dropAll。", assertThrows(KDBizException.class, () -> call("dropAll", "{}")).getMessage());
    }

    @Test
    void theConsolidationModelsDimensionsAndMembersAreRead() throws Exception {
        sampleModel();
        List<AbstractDimension> dims = (List<AbstractDimension>) call("getDimensionByModelId", "{'modelId':9100}");
        // Entity is the first dimension, and its members are kept in bcm_entitymembertree.
        assertEquals("Entity", dims.get(0).getNumber());
        assertEquals("bcm_entitymembertree", dims.get(0).getMemberEntity());
        List<AbstractDimMember> entities = (List<AbstractDimMember>) call("getMemberByModelId", "{'modelId':9100,'dimensionNumber':'Entity'}");
        // Members come back in this fixed order, the dimension itself first.
        assertEquals(Arrays.asList("Entity", "G01", "E01", "E02"), entities.stream().map(AbstractDimMember::getNumber).collect(Collectors.toList()));
        // E01, third in the list, reports 9302 as its parent id and is a leaf.
        assertEquals(9302L, entities.get(2).getParentId());
        assertTrue(entities.get(2).getIsLeaf());
        // Of the ids sent under key 9101 only 1 comes back, so 9303 is filtered out; the JSON key
        // arrives as a Long key in the result map.
        assertEquals(Arrays.asList(1L), ((Map<Long, List<Long>>) call("getDeleteMemberByModelId", "{'modelId':9100,'members':{'9101':[9303,1]}}"))
                .get(9101L));
        // An unknown dimension number is thrown, not returned.
        assertEquals("维度Nope不存在。", assertThrows(KDBizException.class,
                () -> call("getMemberByModelId", "{'modelId':9100,'dimensionNumber':'Nope'}")).getMessage());
    }

    @Test
    void theModelsListedAreTheEnabledOnesTheUserManages() throws Exception {
        // getModels takes no model id; the list is filtered for user 1.
        List<Model> models = (List<Model>) call("getModels", "{}");
        Model dm01 = models.stream().filter(m -> m.getId() == mine).findFirst().get();
        // The returned number is not the stored DM01 but CUBE plus the number plus the model id,
        // so with id 42 it reads CUBEDM0142.
        assertEquals("CUBEDM01" + mine, dm01.getNumber());
        assertTrue(dm01.getIsAdmin());
        // other is left out because user 1 has no bcm_modelperm row on it.
        assertFalse(models.stream().anyMatch(m -> m.getId() == other));
    }

    /**
     * CatalogId 0 makes a new catalog under the root of mine, linked to permClassId.
     */
    private static ExcelApiOutput saveCatalog(String number, String name) throws Exception {
        return out("saveTemplateCatalog", "{'ModelId':%d,'CatalogId':0,'Number':'%s','Name':'%s','ParentId':%d,'PermClassId':%d}",
                mine, number, name, rootId, permClassId);
    }

    @Test
    void catalogsAreAddedMovedAndDeletedWithTheirPermissionLinks() throws Exception {
        ExcelApiOutput first = saveCatalog("C1", "Cash");
        assertTrue(first.isSuccess(), first.getMessage());
        long c1 = (Long) first.getData();
        // The child gets longnumber parent.number, a level one below the root, and sequence 1 as
        // the first of its siblings.
        DynamicObject c1Row = row("fidm_tmplcatalog", c1, "longnumber,level,sequence");
        assertEquals("ROOT.C1", c1Row.getString("longnumber"));
        assertEquals(2, c1Row.getInt("level"));
        assertEquals(1, c1Row.getInt("sequence"));
        // Adding a child clears the root's isleaf.
        assertFalse(row("fidm_tmplcatalog", rootId, "isleaf").getBoolean("isleaf"));
        // Saving with a PermClassId also writes a permission-class link row for the catalog.
        assertTrue(exists("bcm_permclass_entity", "entityid", c1));
        long c2 = (Long) saveCatalog("C2", "Debt").getData();
        // The second sibling is numbered after the first.
        assertEquals(2, row("fidm_tmplcatalog", c2, "sequence").getInt("sequence"));
        // A duplicate number, a duplicate name and a number holding a dot, the separator
        // longnumber uses as in ROOT.C1, are each refused through the message, not thrown.
        assertEquals("分类编码已存在。", saveCatalog("C1", "Other").getMessage());
        assertEquals("分类名称已存在。", saveCatalog("C3", "Cash").getMessage());
        assertEquals("分类编码不能包含保留的关键字符。", saveCatalog("C.3", "Dotted").getMessage());

        // MoveToType 1 moves a catalog one place up; the reply's data is the id of the sibling it
        // swapped sequences with.
        String up = "{'ModelId':%d,'CatalogId':%d,'MoveToType':1}";
        assertEquals(c1, out("moveTemplateCatalog", up, mine, c2).getData());
        assertEquals(1, row("fidm_tmplcatalog", c2, "sequence").getInt("sequence"));
        assertEquals(2, row("fidm_tmplcatalog", c1, "sequence").getInt("sequence"));
        // A second move up fails since c2 is now first under its parent.
        assertEquals("该分类已是当前父节点的第一个，不能上移。", out("moveTemplateCatalog", up, mine, c2).getMessage());

        String delete = "{'ModelId':%d,'CatalogId':%d}";
        // The root is refused before any child is touched.
        assertEquals("根节点不能删除。", out("deleteTemplateCatalog", delete, mine, rootId).getMessage());
        // Each delete removes both the catalog row and its permission link.
        for (long id : new long[]{c1, c2}) {
            assertTrue(out("deleteTemplateCatalog", delete, mine, id).isSuccess());
            assertNull(row("fidm_tmplcatalog", id, "id"));
            assertFalse(exists("bcm_permclass_entity", "entityid", id));
        }
        // With both children gone the root is a leaf again.
        assertTrue(row("fidm_tmplcatalog", rootId, "isleaf").getBoolean("isleaf"));
    }

    @Test
    void aCatalogOfAClassTheUserMayNotSeeIsLeftOutForOneWhoIsNoAdmin() throws Exception {
        // Built with save: OPEN and HIDDEN are children of OROOT, both with status C and enable 1.
        long root = save("fidm_tmplcatalog", "model", other, "number", "OROOT", "catalogtype", "1").getLong("id");
        save("fidm_tmplcatalog", "model", other, "number", "OPEN", "catalogtype", "1", "status", "C", "enable", "1", "parent", root);
        long hidden = save("fidm_tmplcatalog", "model", other, "number", "HIDDEN", "catalogtype", "1", "status", "C", "enable", "1", "parent", root)
                .getLong("id");
        // Only HIDDEN is linked to the class, and user 1 holds datapermission 1 on that class for
        // other; the listing then drops HIDDEN while the root and the unlinked OPEN stay.
        save("bcm_permclass_entity", "fidmmodel", other, "entityname", "fidm_tmplcatalog", "entityid", hidden, "permclass", permClassId);
        save("bcm_permclass_user", "fidmmodel", other, "user", 1L, "permclass", permClassId, "datapermission", "1");
        List<CatalogSimple> seen = (List<CatalogSimple>) call("getTemplateCatalogs", "{'ModelId':%d}", other);
        assertEquals(Arrays.asList("OROOT", "OPEN"), seen.stream().map(CatalogSimple::getNumber).collect(Collectors.toList()));
    }

    @Test
    void anEnumVariableIsSavedWithItsItemsWhereTheUserMayAddOne() throws Exception {
        // Type 3 carries enum items, exactly one of them marked default.
        ExcelApiOutput saved = out("saveVariable", "{'ModelId':%d,'VariableId':0,'Number':'AUDITED','Name':'Audited','Type':'3','Enums':"
                + "[{'Number':'Y','Name':'Yes','IsDefault':true},{'Number':'N','Name':'No','IsDefault':false}]}", mine);
        assertTrue(saved.isSuccess(), saved.getMessage());
        Variable variable = (Variable) saved.getData();
        // A variable saved this way gets scope 1.
        assertEquals("1", variable.getScope());
        assertEquals(2, variable.getEnums().size());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(variable.getId(), "fidm_disc_variable");
        // The stored defaultvalue is not filled from the items; the default is kept only in the
        // item's isdefault flag.
        assertEquals("", stored.getString("defaultvalue"));
        // Items are stored in the order sent with seq counting from 1, so N is second with seq 2.
        DynamicObject no = stored.getDynamicObjectCollection("entryentity").get(1);
        assertEquals("N", no.getString("enum_number"));
        assertEquals(2, no.getInt("seq"));
        assertFalse(no.getBoolean("isdefault"));

        // Reusing AUDITED is refused even with another type.
        assertEquals("变量编码已存在。", out("saveVariable", "{'ModelId':%d,'Number':'AUDITED','Name':'Again','Type':'2','DefaultValue':'1'}", mine)
                .getMessage());
        // An enum list with no item marked default is refused.
        assertEquals("请设置一个默认枚举项。", out("saveVariable", "{'ModelId':%d,'Number':'V2','Name':'V2','Type':'3','Enums':[{'Number':'A','Name':'A'}]}",
                mine).getMessage());
        // On other the save is refused through the message, while reading variables there is
        // thrown as KDBizException.
        assertEquals("您没有全局变量的新增权限。", out("saveVariable", "{'ModelId':%d,'Number':'V3','Name':'V3','Type':'2','DefaultValue':'1'}", other)
                .getMessage());
        assertEquals("您没有全局变量的查询权限。", assertThrows(KDBizException.class, () -> call("getVariables", "{'ModelId':%d}", other)).getMessage());
    }

    @Test
    void aTemplateIsDeletedWithItsChaptersOnlyWhenDisabledAndWithoutReports() throws Exception {
        // A new template starts disabled, and getTemplate resolves its catalog name from rootId.
        ExcelApiOutput saved = out("saveTemplate", "{'ModelId':%d,'TemplateId':0,'Number':'T01','Name':'Annual','Description':'','CatalogId':%d}",
                mine, rootId);
        assertTrue(saved.isSuccess(), saved.getMessage());
        long templateId = (Long) saved.getData();
        Template template = (Template) call("getTemplate", "{'ModelId':%d,'TemplateId':%d}", mine, templateId);
        assertEquals("Catalogs", template.getCatalogName());
        assertFalse(template.isStatus());
        String ids = "{'ModelId':%d,'TemplateId':%d}";

        // Enabled templates cannot be deleted, so the status is set back to false before the next
        // check.
        call("setTemplateStatus", "{'ModelId':%d,'TemplateId':%d,'Status':true}", mine, templateId);
        assertEquals("该模板已经启用，不可以删除。", out("deleteTemplate", ids, mine, templateId).getMessage());
        call("setTemplateStatus", "{'ModelId':%d,'TemplateId':%d,'Status':false}", mine, templateId);
        // A non-preview report blocks the delete; once ispreview is true the delete goes through
        // and removes that report too.
        DynamicObject report = save("fidm_report", "model", mine, "template", templateId, "ispreview", false);
        assertEquals("该模板已经生成报告，请先删除报告再删除模板。", out("deleteTemplate", ids, mine, templateId).getMessage());
        report.set("ispreview", true);
        SaveServiceHelper.save(new DynamicObject[]{report});
        // A chapter and a variable of that chapter are added to check the cascade.
        long chapter = save("fidm_chapter", "model", mine, "template", templateId).getLong("id");
        save("fidm_disc_variable", "model", mine, "number", "CV", "chapterid", chapter);

        // The delete removes the template, its reports, its chapters and their variables.
        assertTrue(out("deleteTemplate", ids, mine, templateId).isSuccess());
        assertFalse(exists("fidm_template", "id", templateId));
        assertFalse(exists("fidm_report", "template", templateId));
        assertFalse(exists("fidm_chapter", "template", templateId));
        assertFalse(exists("fidm_disc_variable", "number", "CV"));
    }

    @Test
    void templateChaptersAreAddedInSequenceAndCopiedFromAnotherWithItsVariables() throws Exception {
        long template = save("fidm_template", "model", mine, "number", "T03").getLong("id");
        // %<s reuses the previous argument, so number C1 gives name C1 chapter; OldChapterId 0
        // makes a fresh chapter, a chapter id copies that chapter.
        String chapter = "{'ModelId':%d,'TemplateId':%d,'ChapterId':0,'Number':'%s','Name':'%<s chapter','OldChapterId':%d}";
        long first = (Long) out("saveChapterForTemplate", chapter, mine, template, "C1", 0L).getData();
        // A variable on the first chapter lets the copy be checked.
        save("fidm_disc_variable", "model", mine, "number", "CPV", "chapterid", first);

        ExcelApiOutput second = out("saveChapterForTemplate", chapter, mine, template, "C2", first);
        assertTrue(second.isSuccess(), second.getMessage());
        DynamicObject stored = row("fidm_chapter", second.getData(), "name,sequence,commitstatus");
        // The copy is second in sequence, starts at commitstatus A and takes its name from the
        // request.
        assertEquals(2, stored.getInt("sequence"));
        assertEquals("A", stored.getString("commitstatus"));
        assertEquals("C2 chapter", stored.getString("name"));
        // The source's variable is copied to the new chapter id under the same number.
        assertTrue(QueryServiceHelper.exists("fidm_disc_variable", new QFilter("chapterid", "=", second.getData()).and("number", "=", "CPV").toArray()));
        // C1 is already taken within this template.
        assertEquals("章节编码已存在。", out("saveChapterForTemplate", chapter, mine, template, "C1", 0L).getMessage());
        String up = "{'ModelId':%d,'TemplateId':%d,'ChapterId':%d,'MoveToType':1}";
        // Moving the second chapter up swaps it with the first, whose id is returned.
        assertEquals(first, out("moveChapter", up, mine, template, second.getData()).getData());
        assertEquals(1, row("fidm_chapter", second.getData(), "sequence").getInt("sequence"));
        assertEquals("该章节已是第一个，不能上移。", out("moveChapter", up, mine, template, second.getData()).getMessage());
    }

    @Test
    void aCommittedChapterIsSentBackBeforeItIsDeletedWithItsVariables() throws Exception {
        long template = save("fidm_template", "model", mine, "number", "T02").getLong("id");
        // Starts at commitstatus A, the status a new chapter gets.
        long chapter = save("fidm_chapter", "model", mine, "template", template, "commitstatus", "A").getLong("id");
        save("fidm_disc_variable", "model", mine, "number", "CHV", "chapterid", chapter);
        String ids = "{'ModelId':%d,'TemplateId':%d,'ChapterId':%d}";
        String commit = "{'ModelId':%d,'TemplateId':%d,'ChapterId':%d,'Status':'%s'}";

        // Setting B records user 1 as commitor.
        assertTrue(out("setChapterCommitStatus", commit, mine, template, chapter, "B").isSuccess());
        DynamicObject stored = row("fidm_chapter", chapter, "commitstatus,commitor");
        assertEquals("B", stored.getString("commitstatus"));
        assertEquals(1L, stored.getLong("commitor"));
        // While at B the chapter cannot be deleted; setting C sends it back and allows the delete.
        assertEquals("该章节已提交，需打回才能删除。", out("deleteChapter", ids, mine, template, chapter).getMessage());
        out("setChapterCommitStatus", commit, mine, template, chapter, "C");
        assertEquals("C", row("fidm_chapter", chapter, "commitstatus").getString("commitstatus"));
        assertTrue(out("deleteChapter", ids, mine, template, chapter).isSuccess());
        assertFalse(exists("fidm_chapter", "id", chapter));
        // The chapter's variable is deleted with it.
        assertFalse(exists("fidm_disc_variable", "number", "CHV"));
        // Template id 1 is passed to reach the missing-template refusal.
        assertEquals("该模板已不存在。", out("deleteChapter", ids, mine, 1L, chapter).getMessage());
    }

    /**
     * Saves a chapter catalog of mine and returns its id; a nonzero id edits that catalog, which
     * the move test uses to change its parent. The name comes from %<s, so SUB gives SUB chapters.
     */
    private static long saveGroup(long id, String number, long parentId) throws Exception {
        ExcelApiOutput saved = out("saveChapterCatalog", "{'ModelId':%d,'CatalogId':%d,'Number':'%s','Name':'%<s chapters','ParentId':%d}",
                mine, id, number, parentId);
        assertTrue(saved.isSuccess(), saved.getMessage());
        return (Long) saved.getData();
    }

    @Test
    void chapterCatalogsCarryTheirSubtreeWhenMovedAndHandTheirChaptersUpWhenDeleted() throws Exception {
        // Saved directly with longnumber equal to its number at level 1, as the path assertions
        // below assume.
        long root = save("fidm_chaptergroup", "model", mine, "number", "root", "longnumber", "root", "level", 1, "catalogtype", "1", "status", "C",
                "enable", "1").getLong("id");
        // The inner call runs first: NOTES under root, then SUB under NOTES, then LEAF under SUB.
        long sub = saveGroup(0, "SUB", saveGroup(0, "NOTES", root));
        long leaf = saveGroup(0, "LEAF", sub);
        assertEquals(4, ((List<?>) call("getChapterCatalogs", "{'ModelId':%d}", mine)).size());
        // A catalog without ParentId is refused.
        assertEquals("请选择上级分类。", out("saveChapterCatalog", "{'ModelId':%d,'Number':'LOOSE','Name':'Loose'}", mine).getMessage());

        long moved = saveGroup(0, "OTHER", root);
        // Re-saving SUB with its own id and a new parent moves it, and the longnumbers of SUB and
        // its child LEAF are both rewritten under the new path.
        saveGroup(sub, "SUB", moved);
        assertEquals("root.OTHER.SUB", row("fidm_chaptergroup", sub, "longnumber").getString("longnumber"));
        assertEquals("root.OTHER.SUB.LEAF", row("fidm_chaptergroup", leaf, "longnumber").getString("longnumber"));

        // A chapter in LEAF checks what happens to chapters under a deleted subtree.
        long chapter = save("fidm_chapter", "model", mine, "group", leaf).getLong("id");
        // Deleting SUB removes LEAF too and moves the chapter to SUB's parent, the OTHER catalog.
        assertTrue(out("deleteChapterCatalog", "{'ModelId':%d,'CatalogId':%d}", mine, sub).isSuccess());
        assertFalse(exists("fidm_chaptergroup", "id", sub) || exists("fidm_chaptergroup", "id", leaf));
        assertEquals(moved, row("fidm_chapter", chapter, "group").getLong("group"));
        // OTHER lost its only child and becomes a leaf.
        assertTrue(row("fidm_chaptergroup", moved, "isleaf").getBoolean("isleaf"));
        assertEquals("根节点不能删除。", out("deleteChapterCatalog", "{'ModelId':%d,'CatalogId':%d}", mine, root).getMessage());
    }

    @Test
    void aReportIsCreatedFromAnEnabledTemplateWithItsChaptersForAnOrganisationOfTheConsolidationModel() throws Exception {
        sampleModel();
        // Ensures a disclosure model with id 9100 exists so the rows below can use the same id as
        // the consolidation model.
        if (!exists("fidm_model", "id", 9100L)) {
            DynamicObject dm = BusinessDataServiceHelper.newDynamicObject("fidm_model");
            dm.set("id", 9100L);
            dm.set("number", "DM9100");
            dm.set("modeltype", 1);
            SaveServiceHelper.save(new DynamicObject[]{dm});
        }
        // Grants user 1 on 9100 for fidm, as setup does for mine.
        save("bcm_modelperm", "fidmmodel", 9100L, "app", "fidm", "user", 1L);
        long root = save("fidm_tmplcatalog", "model", 9100L, "number", "ROOT", "catalogtype", "1").getLong("id");
        // Status 0 keeps the template disabled, so the first createReport is refused until it is
        // saved with status 1.
        DynamicObject template = save("fidm_template", "model", 9100L, "number", "RT", "outputtype", "1", "status", "0", "templatecatalog", root);
        long chapter = save("fidm_chapter", "model", 9100L, "template", template.getLong("id"), "number", "C1", "enable", "1").getLong("id");
        save("fidm_disc_variable", "model", 9100L, "number", "RV", "chapterid", chapter);
        // EntityIds lists organisations and DimensionMembers gives member ids keyed by dimension
        // number.
        String create = "{'ModelId':9100,'CatalogId':%d,'TemplateId':%d,'Name':'E01 2024','CanEdit':true,'UseReportNameRule':false,"
                + "'EntityIds':[9303],'DimensionMembers':{'Year':9311,'Period':9313,'Scenario':9309}}";
        assertEquals("模板已被禁用，不能生成报告。", out("createReport", create, root, template.getLong("id")).getMessage());
        template.set("status", "1");
        SaveServiceHelper.save(new DynamicObject[]{template});

        ExcelApiOutput created = out("createReport", create, root, template.getLong("id"));
        assertTrue(created.isSuccess(), created.getMessage());
        // One entity id is sent, so one report comes back.
        ReportSimple report = ((List<ReportSimple>) created.getData()).get(0);
        assertEquals(9303L, report.getEntityId());
        DynamicObject stored = row("fidm_report", report.getId(), "name,status,isedit,period,paramnumber");
        assertEquals("E01 2024", stored.getString("name"));
        // The report starts at status 1, and period holds the Period member id passed in.
        assertEquals("1", stored.getString("status"));
        assertEquals("0", stored.getString("isedit"));
        assertEquals(9313L, stored.getLong("period"));
        // paramnumber joins dimension.member numbers with semicolons, the given dimensions first
        // and Entity last, with the member ids turned into member numbers.
        assertEquals("Year.FY2024;Period.M_M01;Scenario.MRpt;Entity.E01", stored.getString("paramnumber"));
        // The report holds one chapter entry, pointing at a new copy rather than the template's
        // own chapter.
        DynamicObjectCollection chapters = BusinessDataServiceHelper.loadSingle(report.getId(), "fidm_report").getDynamicObjectCollection("entryentity");
        assertEquals(1, chapters.size());
        long copy = chapters.get(0).getLong("chapter_id");
        assertTrue(copy != chapter);
        // The chapter's variable is copied onto the copy.
        assertTrue(QueryServiceHelper.exists("fidm_disc_variable", new QFilter("chapterid", "=", copy).and("number", "=", "RV").toArray()));
        // The same report name again is refused.
        assertEquals("报告名称已存在。", out("createReport", create, root, template.getLong("id")).getMessage());
        // setChapterCheck marks a chapter of the report, and getChapters reads the flag back for
        // the given report ids.
        assertTrue(out("setChapterCheck", "{'ModelId':9100,'ReportId':%d,'ChapterId':%d,'IsCheck':true}", report.getId(), copy).isSuccess());
        ChapterSimple checked = ((List<ChapterSimple>) call("getChapters", "{'ModelId':9100,'ReportIds':[%d]}", report.getId())).get(0);
        assertEquals(copy, checked.getId());
        assertTrue(checked.getIsCheck());

        // getReport exposes the year and template ids the report was made from.
        Report read = (Report) call("getReport", "{'ModelId':9100,'ReportId':%d}", report.getId());
        assertEquals(9311L, read.getYearId());
        assertEquals(template.getLong("id"), read.getTemplateId());
        String rename = "{'ModelId':9100,'ReportId':%d,'Name':'%s','PermClassId':0}";
        // An empty name is refused; a new name is written back to the row.
        assertEquals("报告名称不能为空。", out("saveReport", rename, report.getId(), "").getMessage());
        assertTrue(out("saveReport", rename, report.getId(), "E01 FY2024").isSuccess());
        assertEquals("E01 FY2024", row("fidm_report", report.getId(), "name").getString("name"));
    }

    @Test
    void aReportGoesThroughItsFlowAndOnlyADraftIsDeleted() throws Exception {
        // Saved directly at status 1 and not as a preview.
        long report = save("fidm_report", "model", mine, "status", "1", "ispreview", false).getLong("id");
        String flow = "{'ModelId':%d,'ReportId':%d,'Remark':'','OperateType':'%s'}";
        // OperateType A moves status 1 to 2 and records user 1 as submitter.
        assertTrue(out("setReportFlowStatus", flow, mine, report, "A").isSuccess());
        DynamicObject stored = row("fidm_report", report, "status,submitter");
        assertEquals("2", stored.getString("status"));
        assertEquals(1L, stored.getLong("submitter"));
        // A again from status 2 is refused.
        assertEquals("当前报告状态不允许该操作。", out("setReportFlowStatus", flow, mine, report, "A").getMessage());
        // C from status 2 gives status 3.
        assertTrue(out("setReportFlowStatus", flow, mine, report, "C").isSuccess());
        // A report at status 3 cannot be deleted, and the row stays at 3.
        assertEquals("只能删除状态为未提交的报告。", out("deleteReport", "{'ModelId':%d,'ReportId':%d}", mine, report).getMessage());
        assertEquals("3", row("fidm_report", report, "status").getString("status"));
    }

    @Test
    void datasetsAreSwitchedOnlyWhereTheUserMayWriteAndOnlyDisabledOnesAreDeleted() throws Exception {
        // A perm_grant on other's dataset list gives user 1 the access the dataset calls check.
        save("perm_grant", "user", 1L, "app", "fidm", "entity", "fidm_dataset_list", "dimid", other);
        long ds0 = save("fidm_dataset", "discmodel", other, "number", "DS0", "name", "Set 0", "status", false).getLong("id");
        long ds1 = save("fidm_dataset", "discmodel", other, "number", "DS1", "name", "Set 1", "status", false).getLong("id");
        String status = "{'ModelId':%d,'DataSetIds':[%d,%d],'Status':%s}";
        // Both datasets are switched on in one call.
        assertTrue(out("setDataSetStatus", status, other, ds0, ds1, true).isSuccess());
        assertTrue(row("fidm_dataset", ds1, "status").getBoolean("status"));
        // An enabled dataset cannot be deleted.
        assertEquals("已启用的数据集不可删除。", out("deleteDataSet", "{'ModelId':%d,'DataSetId':%d}", other, ds0).getMessage());

        // ds1 goes into a class where user 1 holds datapermission 2, and switching both off is
        // then refused, naming Set 1.
        save("bcm_permclass_entity", "fidmmodel", other, "entityname", "fidm_dataset", "entityid", ds1, "permclass", permClassId + 1);
        save("bcm_permclass_user", "fidmmodel", other, "user", 1L, "permclass", permClassId + 1, "datapermission", "2");
        assertEquals("您没有数据集【Set 1】的写权限。", out("setDataSetStatus", status, other, ds0, ds1, false).getMessage());
        // ds0 is still on, so the whole batch is refused before any dataset changes.
        assertTrue(row("fidm_dataset", ds0, "status").getBoolean("status"));

        // ds0 alone has no class link, so it can be switched off and then deleted.
        out("setDataSetStatus", "{'ModelId':%d,'DataSetIds':[%d],'Status':false}", other, ds0);
        assertTrue(out("deleteDataSet", "{'ModelId':%d,'DataSetId':%d}", other, ds0).isSuccess());
        assertFalse(exists("fidm_dataset", "id", ds0));
    }

    @Test
    void aDatasetPreviewReadsTheCubeCellOfItsDimensionsTheGivenMembersFillingTheOthers() throws Exception {
        sampleModel();
        // The model field points this disclosure model at consolidation model 9100, whose sample
        // cube the previews read.
        long dm = save("fidm_model", "number", "DM03", "apptype", "1", "modeltype", 1, "status", "1", "model", 9100L).getLong("id");
        save("perm_grant", "user", 1L, "app", "fidm", "entity", "fidm_dataset_list", "dimid", dm);
        // DimMembers supplies members for Entity and Year; each dataset's expression supplies the
        // rest.
        String preview = "{'ModelId':%d,'DataSetId':%d,'Type':1,'DimMembers':{'Entity':'E01','Year':'FY2024'}}";
        long e02 = save("fidm_dataset", "discmodel", dm, "number", "DSE", "name", "Cash E02", "type", "1", "status", true).getLong("id");
        // The two datasets differ only in their expressions, and the previews return 50 and 100
        // from the sample cube.
        save("fidm_dataset_single", "dataset", e02, "expression", "E.E02,A.A1001");
        long cash = save("fidm_dataset", "discmodel", dm, "number", "DSA", "name", "Cash", "type", "1", "status", true).getLong("id");
        save("fidm_dataset_single", "dataset", cash, "expression", "A.A1001,P.M_M01");
        // compareTo rather than equals, so a scale difference such as 50 against 50.00 does not
        // fail the test.
        assertEquals(0, new BigDecimal(50).compareTo((BigDecimal) out("getDataSetPreviewData", preview, dm, e02).getData()));
        assertEquals(0, new BigDecimal(100).compareTo((BigDecimal) out("getDataSetPreviewData", preview, dm, cash).getData()));
    }

    @Test
    void aModuleSavedAsFromTheClientIsEnabledAndDeletedOnlyOnceDisabled() throws Exception {
        // Dataset of type 2 for the module to reference.
        long dataSet = save("fidm_dataset", "discmodel", mine, "number", "DSM", "name", "Revenue", "type", "2").getLong("id");
        // ModuleJson is JSON inside a JSON string: the literal's \\' is the two characters \',
        // which request turns into \", an escaped quote in the outer JSON.
        String saveAs = "{'ModelId':%d,'Number':'M01','Name':'Revenue table','CatalogId':5,'ModuleJson':'{\\'type\\':\\'2\\',\\'dataset\\':{\\'id\\':%d}}'}";
        ExcelApiOutput saved = out("saveAsModule", saveAs, mine, dataSet);
        assertTrue(saved.isSuccess(), saved.getMessage());
        // The module keeps the type and dataset id read from that JSON, scope 1, and the JSON
        // itself unescaped as properties.
        DynamicObject stored = row("fidm_modulerepository", saved.getData(), "type,datasetid,scope,properties");
        assertEquals("2", stored.getString("type"));
        assertEquals(dataSet, stored.getLong("datasetid"));
        assertEquals("1", stored.getString("scope"));
        assertEquals("{\"type\":\"2\",\"dataset\":{\"id\":" + dataSet + "}}", stored.getString("properties"));
        // The same number again is refused.
        assertEquals("编码重复。", out("saveAsModule", saveAs, mine, dataSet).getMessage());
        List<ModuleSimple> globals = (List<ModuleSimple>) call("getModules", "{'ModelId':%d,'Type':1}", mine);
        // Type 1 lists global modules, and a type 2 module shows typeNumber table.
        assertEquals("table", globals.stream().filter(m -> m.getId() == (Long) saved.getData()).findFirst().get().getTypeNumber());
        Module module = (Module) call("getModule", "{'ModelId':%d,'ModuleId':%d}", mine, saved.getData());
        assertEquals(dataSet, module.getDataSetId());
        assertEquals("M01", module.getNumber());

        String ids = "{'ModelId':%d,'ModuleId':%d}";
        // A saved-as module starts enabled and can be deleted only after its status is set to
        // false.
        assertEquals("组件已启用，不可以删除。", out("deleteModule", ids, mine, saved.getData()).getMessage());
        assertTrue(out("setModuleStatus", "{'ModelId':%d,'ModuleId':%d,'Status':false}", mine, saved.getData()).isSuccess());
        assertTrue(out("deleteModule", ids, mine, saved.getData()).isSuccess());
        assertFalse(exists("fidm_modulerepository", "id", saved.getData()));
    }

    @Test
    void aRepositoryChapterIsListedWhileEnabledAndDeletedOnlyWhenDisabledAndWritable() throws Exception {
        long group = save("fidm_chaptergroup", "model", mine, "number", "REPO", "catalogtype", "1").getLong("id");
        String chapter = "{'ModelId':%d,'ChapterId':0,'CatalogId':%d,'Number':'%s','Name':'%<s'}";
        // A catalog id of 0 is refused.
        assertEquals("请选择章节分类。", out("saveRepositoryChapter", chapter, mine, 0L, "R0").getMessage());
        long r1 = (Long) out("saveRepositoryChapter", chapter, mine, group, "R1").getData();
        long r2 = (Long) out("saveRepositoryChapter", chapter, mine, group, "R2").getData();
        // R2 gets sequence 2 within the group.
        assertEquals(2, row("fidm_chapter", r2, "sequence").getInt("sequence"));
        assertEquals("章节编码已存在。", out("saveRepositoryChapter", chapter, mine, group, "R1").getMessage());
        List<ChapterSimple> listed = (List<ChapterSimple>) call("getRepositoryChapters", "{'ModelId':%d}", mine);
        // The listing carries each chapter's catalog id.
        assertTrue(listed.stream().anyMatch(c -> c.getId() == r1 && c.getCatalogId() == group));

        String ids = "{'ModelId':%d,'ChapterId':%d}";
        // New repository chapters start enabled, so the first delete is refused.
        assertEquals("该章节已启用，不可删除。", out("deleteRepositoryChapter", ids, mine, r1).getMessage());
        // Status 0 disables the chapter and drops it from the listing.
        assertTrue(out("setRepositoryChapterEnable", "{'ModelId':%d,'ChapterId':%d,'Status':'0'}", mine, r1).isSuccess());
        assertFalse(((List<ChapterSimple>) call("getRepositoryChapters", "{'ModelId':%d}", mine)).stream().anyMatch(c -> c.getId() == r1));
        // A class link where user 1 holds datapermission 2 blocks the delete even though the
        // chapter is disabled.
        save("bcm_permclass_entity", "fidmmodel", mine, "entityname", "fidm_chapter", "entityid", r1, "permclass", permClassId + 2);
        save("bcm_permclass_user", "fidmmodel", mine, "user", 1L, "permclass", permClassId + 2, "datapermission", "2");
        assertEquals("您没有该章节的读写权限。", out("deleteRepositoryChapter", ids, mine, r1).getMessage());
        // With the class's user row gone, the remaining entity link no longer blocks the delete.
        DeleteServiceHelper.delete("bcm_permclass_user", new QFilter("permclass", "=", permClassId + 2).toArray());
        assertTrue(out("deleteRepositoryChapter", ids, mine, r1).isSuccess());
        assertFalse(exists("fidm_chapter", "id", r1));
    }

    @Test
    void permissionClassesAreMarkedWritableOnlyWhereTheUserMayWrite() throws Exception {
        // PC-OPEN has no user row, while PC-READ gives user 1 datapermission 2.
        long open = save("bcm_permissionclass", "fidmmodel", other, "app", "fidm", "number", "PC-OPEN").getLong("id");
        long readOnly = save("bcm_permissionclass", "fidmmodel", other, "app", "fidm", "number", "PC-READ").getLong("id");
        save("bcm_permclass_user", "fidmmodel", other, "user", 1L, "permclass", readOnly, "datapermission", "2");
        // Number PC- narrows the list to exactly these two classes of other.
        List<PermissionClass> classes = (List<PermissionClass>) call("getPermissionClasses", "{'ModelId':%d,'Number':'PC-'}", other);
        // Sorted so the check does not depend on the returned order; hasRight is true for PC-OPEN
        // and false for PC-READ.
        assertEquals(Arrays.asList("PC-OPEN:true", "PC-READ:false"), classes.stream().map(c -> c.getNumber() + ":" + c.isHasRight())
                .sorted().collect(Collectors.toList()));
        assertEquals(open, classes.stream().filter(PermissionClass::isHasRight).findFirst().get().getId());
    }
}
