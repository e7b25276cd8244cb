/*
 * Narrowing filter for the template-id chain that delegates to the paper-template helper, passing
 * the chain's model and type together with this filter's scenario.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.Set;

import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.papertemplate.filterchain.AbstractPaperFilter;

/**
 * Keeps the templates that apply to the scenario.
 */
public class SceneFilter extends AbstractPaperFilter {

    private final Long sceneId;

    public SceneFilter(Long sceneId) {
        this.sceneId = sceneId;
    }

    @Override
    public Set<Long> doFilter(Set<Long> tmplIds) {
        // The model and type come from the shared chain parameter, so setCommonParam must be
        // called before doFilter.
        return PaperTemplateHelper.findTmplIdsByScene(getCommonParam().getModelId(), getCommonParam().getType(), sceneId, tmplIds);
    }
}
