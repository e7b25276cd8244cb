package kd.fi.bcm.spread.domain.view;

/** The page and view-point members of a report. */
public class Filter {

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
