package kd.fi.bcm.formplugin.disclosure.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.disclosure.wps.WpsFileServiceHelper;

/**
 * Refreshes the data of a report chapter edited online: the edited document ("url" of the path
 * data) is stored as the chapter's file under formId/pkId/fileName, then every module of the
 * chapter is rendered into it again.
 */
public class ReportGenerateUpdateService {

    public static String replaceData(Long dmModelId, Long reportId, Long chapterId, Map<String, Object> filePathDataMap, boolean isPreview) {
        String fileName = String.valueOf(filePathDataMap.get("fileName"));
        // The stored name is always fileName plus ".docx". chapterId is the pkId part of the path.
        // A key absent from the map becomes the text "null" through String.valueOf.
        String url = WpsFileServiceHelper.uploadFile(String.valueOf(filePathDataMap.get("url")),
                String.valueOf(filePathDataMap.get("formId")), String.valueOf(chapterId), fileName + ".docx");
        List<Long> moduleIds = new ArrayList<>(8);
        // Collects one module id per chapter entry.
        QueryServiceHelper.query("fidm_chapter", "entryentity.module", new QFilter("id", "=", chapterId).toArray())
                .forEach(row -> moduleIds.add(row.getLong("entryentity.module")));
        DynamicObject[] modules = BusinessDataServiceHelper.load("fidm_modulerepository", "id,name,properties",
                new QFilter("id", "in", moduleIds).toArray());
        // Both url arguments get the url of the document just uploaded, so the modules are
        // rendered into the edited file.
        return ReportGenerateService.createOrUpdateUrl(dmModelId, reportId, chapterId, url, url, fileName, modules, isPreview);
    }
}
