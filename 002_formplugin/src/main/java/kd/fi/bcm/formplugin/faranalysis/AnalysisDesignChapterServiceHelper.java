/*
 * Keeps one chapter record per pair of disclosure model and template in the "fidm_chapter" entity.
 * isHavDefaultChapter and getDefaultChapterId query by the same model-and-template filter.
 * initDefaultChapter saves a new row without checking, so callers test isHavDefaultChapter first;
 * calling it twice stores two rows for the same pair.
 */
package kd.fi.bcm.formplugin.faranalysis;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * An analysis template keeps its design in one default chapter, created on first use.
 */
public class AnalysisDesignChapterServiceHelper {

    private static final String CHAPTER = "fidm_chapter";

    /**
     * Both lookups use this one filter, so the chapter is identified only by its model and
     * template ids.
     */
    private static QFilter filter(Long dmModelId, Long templateId) {
        return new QFilter("model", "=", dmModelId).and(new QFilter("template", "=", templateId));
    }

    public static boolean isHavDefaultChapter(Long dmModelId, Long templateId) {
        return QueryServiceHelper.exists(CHAPTER, filter(dmModelId, templateId).toArray());
    }

    public static void initDefaultChapter(Long dmModelId, Long templateId) {
        // The template's number and name are copied onto the chapter. If no template row matches
        // the id, the id written as text stands in for both, for example "123" for template 123.
        DynamicObject template = QueryServiceHelper.queryOne("fidm_template", "number,name", new QFilter("id", "=", templateId).toArray());
        DynamicObject chapter = BusinessDataServiceHelper.newDynamicObject(CHAPTER);
        long userId = RequestContext.get().getCurrUserId();
        chapter.set("model", dmModelId);
        chapter.set("template", templateId);
        chapter.set("number", template == null ? String.valueOf(templateId) : template.getString("number"));
        chapter.set("name", template == null ? String.valueOf(templateId) : template.getString("name"));
        // The chapter starts with sequence 1 and enable set to "1".
        chapter.set("sequence", 1);
        chapter.set("enable", "1");
        // The current request's user is recorded as both creator and modifier.
        chapter.set("creator", userId);
        chapter.set("modifier", userId);
        chapter.set("createtime", TimeServiceHelper.now());
        chapter.set("modifytime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{chapter});
    }

    public static Long getDefaultChapterId(Long dmModelId, Long templateId) {
        DynamicObject chapter = QueryServiceHelper.queryOne(CHAPTER, "id", filter(dmModelId, templateId).toArray());
        // Returns 0L rather than null when no chapter exists, so callers compare against 0.
        return chapter == null ? 0L : chapter.getLong("id");
    }
}
