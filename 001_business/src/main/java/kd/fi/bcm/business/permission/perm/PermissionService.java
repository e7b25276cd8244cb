/*
 * The current user's member permissions within one model. Single checks take a dimension and
 * member id. Batch methods return the subset of the given members that holds a permission. The
 * filter methods return a query filter on a named field instead of a set.
 */
package kd.fi.bcm.business.permission.perm;

import java.util.Collection;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * The current user's member permissions in one model.
 */
public interface PermissionService {

    boolean isAdmin();

    boolean hasNoPerm(Long dimId, Long memberId);

    boolean hasReadPerm(Long dimId, Long memberId);

    boolean hasWritePerm(Long dimId, Long memberId);

    /**
     * True when none of the given members is accessible to the user.
     */
    boolean isAllNoPerm(Long dimId, String entityName, Collection<Long> memberIds);

    Set<Long> matchNoPermMembers(Long dimId, String entityName, Collection<Long> memberIds);

    Set<Long> matchWritePermMembers(Long dimId, String entityName, Collection<Long> memberIds);

    Set<Long> matchReadOrWritePermMembers(Long dimId, String entityName, Collection<Long> memberIds);

    /**
     * These filters cover every member of the dimension rather than a given list, so the result
     * restricts queries on other entities by field.
     */
    QFilter getReadOrWritePermFilter(Long dimId, String entityName, String field);

    QFilter getWritePermFilter(Long dimId, String entityName, String field);

    QFilter getNoOrReadPermFilter(Long dimId, String entityName, String field);
}
