/*
 * Holds two Domain objects, one for page members and one for view-point members. Each starts as a
 * new Domain, so a getter returns non-null unless a setter has stored null.
 */
package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;

/** The page and view-point members of a report. */
public class Filter implements Serializable {

    private Domain pageDomain = new Domain();
    private Domain viewPointDomain = new Domain();

    public Domain getPageDomain() {
        return pageDomain;
    }

    public void setPageDomain(Domain pageDomain) {
        this.pageDomain = pageDomain;
    }

    public Domain getViewPointDomain() {
        return viewPointDomain;
    }

    public void setViewPointDomain(Domain viewPointDomain) {
        this.viewPointDomain = viewPointDomain;
    }
}
