package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;

/** One sort of an extended-model query: the field, the direction (or member order) and its priority. */
public class SortInfo implements Serializable {

    public enum SortType {
        /**
         * MEMB sorts by member order rather than by value.
         */
        ASC, DESC, MEMB
    }

    private final String sortField;
    private final SortType sortType;
    /**
     * Not final, so the priority can be set after construction; 0 until set.
     */
    private int sortpriority;

    public SortInfo(String sortField, SortType sortType) {
        this.sortField = sortField;
        this.sortType = sortType;
    }

    public String getSortField() {
        return sortField;
    }

    public SortType getSortType() {
        return sortType;
    }

    /** Lower sorts first. */
    public int getSortpriority() {
        return sortpriority;
    }

    public void setSortpriority(int sortpriority) {
        this.sortpriority = sortpriority;
    }
}
