/*
 * Narrows or extends a set of paper-template ids by passing it through an ordered chain of filters
 * that all share one PaperFilterParam (model id, template type, empty-to-all flag), handed to each
 * filter when it is added. doFilter can first replace an empty input with every template of the
 * model whose catalog long number starts with the type's catalog prefix. It then runs the filters
 * in insertion order. Without an adding filter, an empty set ends the run at once; with one,
 * non-adding filters are skipped while the set is empty so the adding ones still run.
 */
package kd.fi.bcm.business.papertemplate.filterchain;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class PaperTmplChainFilter {

    private PaperFilterParam param;
    /**
     * Turned on by addFilter as soon as one filter reports isAddFilter, and never turned off
     * again, not even by clearFilter.
     */
    private boolean isHaveAddFilter = false;
    private List<AbstractPaperFilter> filterList = new ArrayList<>();

    public Set<Long> doFilter(Set<Long> filterTmpIds){
        // With the empty-to-all flag on, an empty input becomes all template ids of the model and
        // type, found by the two queries in getTmplIds.
        if(param.isTmpIdsEmptyToAll() && CollectionUtils.isEmpty(filterTmpIds)){
            filterTmpIds = getTmplIds();
        }
        // No filter in this chain can grow an empty set, so the input is returned without running
        // any filter query.
        if (!isHaveAddFilter && CollectionUtils.isEmpty(filterTmpIds)){
            return filterTmpIds;
        }
        for (AbstractPaperFilter filter : filterList) {
            // Example: chain [narrowing A, adding B] with an empty set skips A and lets B add ids
            // from its own query.
            if(isHaveAddFilter && !filter.isAddFilter() && CollectionUtils.isEmpty(filterTmpIds)){
                // 有添加filter的chain，跳过不需要发起查询的filter
                continue;
            }
            filterTmpIds = filter.doFilter(filterTmpIds);
            // A narrowing filter that empties the set ends the chain early when no filter could
            // refill it.
            if (!isHaveAddFilter && CollectionUtils.isEmpty(filterTmpIds)){
                return filterTmpIds;
            }
        }
        return filterTmpIds;
    }

    public PaperTmplChainFilter addFilter(AbstractPaperFilter filter) {
        // The filter gets this chain's shared param, so it sees the model and type passed to the
        // constructor.
        filter.setCommonParam(this.param);
        if(!isHaveAddFilter() && filter.isAddFilter()){
            this.isHaveAddFilter = true;
        }
        this.filterList.add(filter);
        return this;
    }

    public void clearFilter(){
        this.filterList.clear();
    }

    public PaperTmplChainFilter(Long modelId, PaperTemplateTypeEnum type) {
        this.param = new PaperFilterParam(modelId, type);
    }

    public PaperTmplChainFilter(Long modelId, PaperTemplateTypeEnum type, boolean tmpIdsEmptyToAll) {
        this.param = new PaperFilterParam(modelId, type, tmpIdsEmptyToAll);
    }

    private Set<Long> getTmplIds(){
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", param.getModelId());
        QFBuilder catalog = new QFBuilder("model", "=", param.getModelId());
        // The like pattern with a trailing % matches the type's catalog and every catalog whose
        // long number begins with it.
        catalog.add("longnumber", "like", param.getType().getCatalogLongNumber() + "%");
        Set<Long> catalogIds = QueryServiceHelper.query("bcm_papertemplatecatalog", "id", catalog.toArray())
                .stream()
                .map(e -> e.getLong("id"))
                .collect(Collectors.toSet());
        // Templates are limited to the catalogs found above.
        qf.and(new QFilter("templatecatalog", "in", catalogIds));
        return QueryServiceHelper.query("bcm_papertemplate", "id", qf.toArray())
                .stream()
                .map(e -> e.getLong("id"))
                .collect(Collectors.toSet());
    }

    public boolean isHaveAddFilter() {
        return isHaveAddFilter;
    }
}
