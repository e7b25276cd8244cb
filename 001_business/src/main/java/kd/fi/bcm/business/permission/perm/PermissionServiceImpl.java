/*
 * Resolves the current user's member permissions for one model. getInstance shares one instance
 * per model and user through the thread cache. Each check goes through match, which short-circuits
 * for model managers and otherwise hands the user's bcm_permrecord rows for the dimension to a
 * strategy handler, with read-write as the default. The records are loaded once per dimension and
 * kept in the instance, so changes made after the first load are not seen through the same
 * instance.
 */
package kd.fi.bcm.business.permission.perm;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.perm.strategy.IPermHandler;
import kd.fi.bcm.business.permission.perm.strategy.NoAndReadPermHandler;
import kd.fi.bcm.business.permission.perm.strategy.NoPermHandler;
import kd.fi.bcm.business.permission.perm.strategy.ReadAndWritePermHandler;
import kd.fi.bcm.business.permission.perm.strategy.ReadPermHandler;
import kd.fi.bcm.business.permission.perm.strategy.WritePermHandler;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;

/**
 * Member permissions of the current user in a model. The user's records (bcm_permrecord: model,
 * dimension, user, member id, permission) narrow or widen the default, read-write; model managers
 * have every permission.
 */
public class PermissionServiceImpl implements PermissionService {

    /**
     * Stateless strategy handlers, one per permission question. match compares against them by
     * identity.
     */
    private static final IPermHandler NO = new NoPermHandler();
    private static final IPermHandler READ = new ReadPermHandler();
    private static final IPermHandler WRITE = new WritePermHandler();
    private static final IPermHandler READ_WRITE = new ReadAndWritePermHandler();
    private static final IPermHandler NO_READ = new NoAndReadPermHandler();

    private final Long modelId;
    private final long userId;
    /**
     * Dimension id to (member id to permission value), filled lazily by getRecords.
     */
    private final Map<Long, Map<Long, Integer>> records = new HashMap<>(8);

    private PermissionServiceImpl(Long modelId) {
        this.modelId = modelId;
        this.userId = RequestContext.get().getCurrUserId();
    }

    public static PermissionServiceImpl getInstance(Long modelId) {
        // The key combines model and user, so two users or two models never share records within
        // the cache.
        return (PermissionServiceImpl) ThreadCache.get("PermissionServiceImpl_" + modelId + "_" + RequestContext.get().getCurrUserId(),
                () -> new PermissionServiceImpl(modelId));
    }

    @Override
    public boolean isAdmin() {
        // Not cached: every match call asks the helper again.
        return MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId));
    }

    private Map<Long, Integer> getRecords(Long dimId) {
        return records.computeIfAbsent(dimId, k -> {
            Map<Long, Integer> map = new HashMap<>(16);
            QFilter qf = new QFilter("model", "=", modelId).and("dimension", "=", dimId).and("user", "=", userId);
            for (DynamicObject row : QueryServiceHelper.query("bcm_permrecord", "memberid,perm", qf.toArray())) {
                map.put(row.getLong("memberid"), row.getInt("perm"));
            }
            return map;
        });
    }

    private Set<Long> match(IPermHandler handler, Long dimId, String entityName, Collection<Long> memberIds) {
        if (memberIds == null || memberIds.isEmpty()) {
            return new HashSet<>();
        }
        if (isAdmin()) {
            // Managers hold full rights, so the write and read-or-write questions return every
            // given id, while the no, read and no-or-read questions return none.
            return handler == WRITE || handler == READ_WRITE ? new HashSet<>(memberIds) : new HashSet<>();
        }
        // Members without a record take the read-write value passed here as the default.
        return handler.getMatchMembers(modelId, dimId, entityName, getRecords(dimId), memberIds, PermEnum.READWRITE.getValue());
    }

    private String getEntityName(Long dimId) {
        // The member entity name is read from the dimension's membermodel field.
        return MemberReader.getDimensionDynById(dimId).getString("membermodel");
    }

    /**
     * Wraps one member in a list and reports whether the handler kept it.
     */
    private boolean has(IPermHandler handler, Long dimId, Long memberId) {
        return !match(handler, dimId, getEntityName(dimId), Collections.singletonList(memberId)).isEmpty();
    }

    @Override
    public boolean hasNoPerm(Long dimId, Long memberId) {
        return has(NO, dimId, memberId);
    }

    @Override
    public boolean hasReadPerm(Long dimId, Long memberId) {
        return has(READ, dimId, memberId);
    }

    @Override
    public boolean hasWritePerm(Long dimId, Long memberId) {
        return has(WRITE, dimId, memberId);
    }

    @Override
    public boolean isAllNoPerm(Long dimId, String entityName, Collection<Long> memberIds) {
        // Compares against the distinct count, so repeated ids do not make the result false. An
        // empty collection gives true, since 0 equals 0.
        return match(NO, dimId, entityName, memberIds).size() == new HashSet<>(memberIds).size();
    }

    @Override
    public Set<Long> matchNoPermMembers(Long dimId, String entityName, Collection<Long> memberIds) {
        return match(NO, dimId, entityName, memberIds);
    }

    @Override
    public Set<Long> matchWritePermMembers(Long dimId, String entityName, Collection<Long> memberIds) {
        return match(WRITE, dimId, entityName, memberIds);
    }

    @Override
    public Set<Long> matchReadOrWritePermMembers(Long dimId, String entityName, Collection<Long> memberIds) {
        return match(READ_WRITE, dimId, entityName, memberIds);
    }

    private QFilter filter(IPermHandler handler, Long dimId, String entityName, String field) {
        Set<Long> all = new HashSet<>(16);
        // Collects every member id of the dimension in the entity, then keeps those the handler
        // matches. For a manager asking no-or-read, the in-list is empty.
        QueryServiceHelper.query(entityName, "id", new QFilter("dimension", "=", dimId).toArray()).forEach(e -> all.add(e.getLong("id")));
        return new QFilter(field, "in", match(handler, dimId, entityName, all));
    }

    @Override
    public QFilter getReadOrWritePermFilter(Long dimId, String entityName, String field) {
        return filter(READ_WRITE, dimId, entityName, field);
    }

    @Override
    public QFilter getWritePermFilter(Long dimId, String entityName, String field) {
        return filter(WRITE, dimId, entityName, field);
    }

    @Override
    public QFilter getNoOrReadPermFilter(Long dimId, String entityName, String field) {
        return filter(NO_READ, dimId, entityName, field);
    }
}
