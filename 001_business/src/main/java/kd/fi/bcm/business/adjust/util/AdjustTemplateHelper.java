/*
 * Picks the common adjustment templates an organization runs and loads them. The finder starts
 * from the model's non-disabled templates of a type and narrows them to the scenario. It then
 * keeps those dispensed to at least one member id that carries the organization number. The range
 * helper takes one template's dispensed organizations and keeps those whose long number lies under
 * a unit. The loader reads the full templates and pairs each with its permission class in a model.
 * All methods are static and share only the entity name.
 */
package kd.fi.bcm.business.adjust.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.CommonAdjustTemplateModel;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.papertemplate.PaperTemplateStatusEnum;

/**
 * The common adjustment templates (bcm_papertemplate) an organization runs: those of the type that
 * are enabled, set for the scenario and dispensed to the organization.
 */
public class AdjustTemplateHelper {

    /**
     * Template entity used by both the query and the full load.
     */
    private static final String ENTITY = "bcm_papertemplate";

    /**
     * Static helpers only; no instances.
     */
    private AdjustTemplateHelper() {
    }

    /** Ids of the templates of the type dispensed to any version of the organization numbered orgNum. */
    public static Collection<Long> getAssignOrgNumToTempIdCache(long modelId, long sceneId, String orgNum, String templateType) {
        // Any status other than disabled passes, so templates in every other state are candidates.
        Set<Long> tmplIds = QueryServiceHelper.query(ENTITY, "id", new QFilter[]{new QFilter("model", "=", modelId),
                        new QFilter("templatetype", "=", templateType), new QFilter("status", "!=", PaperTemplateStatusEnum.DISABLE.getStatusValue())})
                .stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
        // Returns early so no scenario or dispensing lookups run for a model without such
        // templates; the list is mutable.
        if (tmplIds.isEmpty()) {
            return new ArrayList<>();
        }
        // The scenario narrowing is asked with the PRTADJUST template type.
        tmplIds = PaperTemplateHelper.findTmplIdsByScene(modelId, PaperTemplateTypeEnum.PRTADJUST, sceneId, tmplIds);
        // The predicate accepts every match, so all member ids found for the number count, not
        // just one.
        Set<Long> orgIds = MemberReader.findEntityMemberByPredicate(MemberReader.findModelNumberById(modelId), orgNum, p -> true)
                .stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet());
        List<Long> result = new ArrayList<>();
        // A template is kept only when the dispensing map gives it a non-empty set of those
        // organization ids.
        TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelId, tmplIds, orgIds).forEach((tmpl, orgs) -> {
            if (!orgs.isEmpty()) {
                result.add(tmpl);
            }
        });
        return result;
    }

    /** The organizations under the unit that the template is dispensed to. */
    public static Set<Long> getAssignTemplateOrgDataRange(long modelId, Long unitOrgId, Long templateId) {
        // A template with no dispensing entry yields null here and an empty set below.
        Set<Long> orgs = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelId, Collections.singleton(templateId)).get(templateId);
        if (orgs == null) {
            return new HashSet<>();
        }
        // The trailing "!" keeps only organizations strictly below the unit: for unit "A!B" the
        // prefix "A!B!" matches "A!B!C" but not "A!B" itself or "A!BC".
        String unitLongNum = MemberReader.findEntityMemberById(modelId, unitOrgId).getLongNumber() + "!";
        return orgs.stream().filter(id -> MemberReader.findEntityMemberById(modelId, id).getLongNumber().startsWith(unitLongNum))
                .collect(Collectors.toSet());
    }

    /** The templates as generation models, with their permission classes. */
    public static List<CommonAdjustTemplateModel> getTemplateListCache(long modelId, long sceneId, Collection<Long> tmplIds) {
        // Permission classes are fetched in one batch for all ids and looked up per template
        // below.
        Map<Long, DynamicObject> permClasses = PermClassEntityHelper.batchGetPermissionClassByEntityAndId(modelId, ENTITY, new HashSet<>(tmplIds));
        List<CommonAdjustTemplateModel> result = new ArrayList<>(tmplIds.size());
        for (DynamicObject tmpl : BusinessDataServiceHelper.load(tmplIds.toArray(), EntityMetadataCache.getDataEntityType(ENTITY))) {
            DynamicObject perm = permClasses.get(tmpl.getLong("id"));
            // A template with no permission class is loaded with null.
            result.add(CommonAdjustTemplateModel.load(modelId, tmpl, perm == null ? null : perm.getDynamicObject("permclass")));
        }
        return result;
    }
}
