package kd.fi.bcm.business.sql;

/**
 * A filter on the members of one dimension applied to result rows as they are read, for members
 * that cannot be listed in the query itself.
 */
public interface ISqlLazyFilter {

    /**
     * member is null when the row has no column for the dimension.
     */
    boolean accept(String member);
}
