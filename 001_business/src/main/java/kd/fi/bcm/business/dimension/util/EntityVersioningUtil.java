package kd.fi.bcm.business.dimension.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;

/**
 * Organisation versions: an organisation is in the structure on a date when its latest business
 * change record (bizchangerds: changetype, bizeffdate) up to that date is not a disposal. A
 * period's date is its last day in the year asked for.
 */
public class EntityVersioningUtil {

    private static final String ORG = "bcm_entitymembertree";

    private static boolean isDisposal(String changeType) {
        // Only these two change types take an organisation out of the structure. Every other type
        // keeps it in.
        return OrgBizChangeTypeEnum.sameControlDisposal.getValue().equals(changeType)
                || OrgBizChangeTypeEnum.sameControlParentDisposal.getValue().equals(changeType);
    }

    /**
     * The organisations effective on the date, with their latest change type; dates, when given,
     * gets the date of that change by org id.
     */
    private static Map<Long, String> effective(Collection<Long> orgIds, Date date, Map<String, Object> dates) {
        Map<Long, Object[]> latest = new HashMap<>();
        // Returns before any query when there is nothing to look up.
        if (orgIds.isEmpty()) {
            return new LinkedHashMap<>();
        }
        for (DynamicObject r : getOrgChangeRecordNoName(orgIds)) {
            Date eff = r.getDate("bizchangerds.bizeffdate");
            // Records with no effective date, or dated after the day asked, are skipped. A change
            // on that day itself already counts.
            if (eff == null || eff.after(date)) {
                continue;
            }
            Object[] cur = latest.get(r.getLong("id"));
            // An equal or later record replaces the one held, so among records of the same day the
            // last one read wins.
            if (cur == null || !((Date) cur[0]).after(eff)) {
                latest.put(r.getLong("id"), new Object[]{eff, r.getString("bizchangerds.changetype")});
            }
        }
        Map<Long, String> result = new LinkedHashMap<>();
        // The result follows the order of orgIds. An organisation with no record up to the date is
        // left out, as is one whose latest change is a disposal.
        for (Long id : orgIds) {
            Object[] cur = latest.get(id);
            if (cur != null && !isDisposal((String) cur[1])) {
                result.put(id, (String) cur[1]);
                if (dates != null) {
                    // Keyed by the id as a string, the form sortOrgByChangeType looks the dates up
                    // by.
                    dates.put(String.valueOf(id), cur[0]);
                }
            }
        }
        return result;
    }

    /** The business change records (id, number, changetype, effective date) of organisations. */
    public static DynamicObjectCollection getOrgChangeRecordNoName(Collection<Long> orgIds) {
        return QueryServiceHelper.query(ORG, "id,number,bizchangerds.changetype,bizchangerds.bizeffdate", new QFilter[]{new QFilter("id", "in", orgIds)});
    }

    private static Date structDate(FilterOrgStructParam param) {
        // A special last date, when set, takes the place of the year and period.
        if (param.getSpecialLastDate() != null) {
            return param.getSpecialLastDate();
        }
        // The year number is used when given. The year id is resolved only when no number is
        // given.
        String yearNum = param.getYearNum() != null ? param.getYearNum() : MemberReader.findFyMemberById(param.getModelId(), param.getYearId()).getNumber();
        return getFilterDay(false, getModelFilter(param.getModelId()), yearNum, getPeriodFilter(param.getPeriodId()));
    }

    /** As effective, on the param's date; with the sorted dictionary open, it is filled with the dates. */
    private static Map<Long, String> effective(FilterOrgStructParam param, Collection<Long> orgIds) {
        // Dates are gathered only when the param asks for them, and then they replace its sorted
        // dictionary.
        Map<String, Object> dates = param.isOpenSortedDictionary() ? new HashMap<>() : null;
        Map<Long, String> result = effective(orgIds, structDate(param), dates);
        if (dates != null) {
            param.setSortedDictionary(dates);
        }
        return result;
    }

    /** The organisations in the structure for the param's period, with their latest change type. */
    public static Map<Long, String> filterEffectiveOrgByMergeStruct(FilterOrgStructParam param, Collection<Long> orgIds) {
        return effective(param, orgIds);
    }

    /** As {@link #filterEffectiveOrgByMergeStruct}, over change records read already. */
    public static Map<Long, String> filterOrgsByVersionNew(FilterOrgStructParam param, List<DynamicObject> orgRecords) {
        // The linked set keeps one id per organisation row, in first-seen order, however many
        // change records each has.
        Set<Long> ids = new java.util.LinkedHashSet<>();
        orgRecords.forEach(r -> ids.add(r.getLong("id")));
        return effective(param, ids);
    }

    /** Removes the organisation rows not in the structure for the period; returns their ids. */
    public static List<Long> filterOrgsByMergeStruct(FilterOrgStructParam param, Collection<DynamicObject> orgs) {
        List<Long> ids = new ArrayList<>();
        orgs.forEach(o -> ids.add(o.getLong("id")));
        // Removes from orgs in place, so the collection must support Iterator.remove.
        Set<Long> keep = effective(param, ids).keySet();
        List<Long> removed = new ArrayList<>();
        for (Iterator<DynamicObject> it = orgs.iterator(); it.hasNext(); ) {
            DynamicObject o = it.next();
            if (!keep.contains(o.getLong("id"))) {
                removed.add(o.getLong("id"));
                it.remove();
            }
        }
        return removed;
    }

    /** The given organisations not in the structure for the period. */
    public static Set<Long> getOrgsByVersion(long modelId, long sceneId, String yearNum, long periodId, Collection<Long> orgIds) {
        // Returns the organisations that are out, unlike the other filters. The day is always the
        // period's last day, with no special date.
        Set<Long> out = new java.util.HashSet<>(orgIds);
        out.removeAll(effective(orgIds, getFilterDay(false, getModelFilter(modelId), yearNum, getPeriodFilter(periodId)), null).keySet());
        return out;
    }

    /**
     * Groups organisations by number (versions of one organisation share it), latest first: by the
     * date of their latest change (the filter's sorted dictionary), then by id; the parent number,
     * when given, only labels the request.
     */
    public static Map<String, List<Long>> sortOrgByChangeType(String modelNum, String parentNum, Set<Long> orgIds, Map<String, Object> sortedDictionary) {
        Map<String, List<Long>> map = new LinkedHashMap<>();
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        for (Long id : orgIds) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, id);
            // Versions of one organisation share a number, so each number maps to all of its ids.
            map.computeIfAbsent(node.getNumber(), k -> new ArrayList<>()).add(id);
        }
        // Newest change date first. Ids with no date go last, and ties fall back to the larger id
        // first. With no dictionary, only the id order applies.
        Comparator<Long> byDate = Comparator.comparing(id -> sortedDictionary == null ? null : (Date) sortedDictionary.get(String.valueOf(id)),
                Comparator.nullsLast(Comparator.<Date>reverseOrder()));
        map.values().forEach(l -> l.sort(byDate.thenComparing(Comparator.<Long>reverseOrder())));
        return map;
    }

    /** Drops the children not in the structure, recording each dropped one under its parent. */
    public static void dealNonEffectiveChildren(long modelId, Collection<Long> children, Set<Long> effectiveOrgIds, Table<Long, Long, Boolean> dropped, boolean remove) {
        for (Iterator<Long> it = children.iterator(); it.hasNext(); ) {
            Long id = it.next();
            if (!effectiveOrgIds.contains(id)) {
                IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, id);
                // A child with no parent is recorded under 0. With remove false, dropped ids are
                // only recorded and stay in children.
                dropped.put(node.getParent() == null ? 0L : node.getParent().getId(), id, Boolean.TRUE);
                if (remove) {
                    it.remove();
                }
            }
        }
    }

    public static DynamicObject getModelFilter(long modelId) {
        return BusinessDataServiceHelper.loadSingleFromCache(modelId, "bcm_model", "id,number");
    }

    public static DynamicObject getPeriodFilter(long periodId) {
        return BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree", "id,number,effmonth,expmonth,expday");
    }

    public static DynamicObject[] getSPeriods(Collection<Long> periodIds) {
        return BusinessDataServiceHelper.load("bcm_periodmembertree", "id,number,effmonth,expmonth,expday", new QFilter[]{new QFilter("id", "in", periodIds)});
    }

    /** The first (or last) day of a period in a year ("FY2024"). */
    public static Date getFilterDay(boolean first, DynamicObject modelDo, String yearNum, DynamicObject periodDo) {
        Calendar c = Calendar.getInstance();
        // clear() drops the current time of day, so the date is at midnight.
        c.clear();
        // All non-digits are stripped, so "FY2024" gives 2024. A year number with no digits throws
        // NumberFormatException.
        int year = Integer.parseInt(yearNum.replaceAll("\\D", ""));
        // A month below 1 is taken as January.
        int month = Math.max(1, periodDo.getInt(first ? "effmonth" : "expmonth"));
        c.set(year, month - 1, 1);
        if (!first) {
            int max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
            int day = periodDo.getInt("expday");
            // An expday past the month's end is capped. For example, expday 31 in February 2023
            // gives the 28th. An expday of 0 or less means the last day.
            c.set(Calendar.DAY_OF_MONTH, day > 0 ? Math.min(day, max) : max);
        }
        return c.getTime();
    }

    /** The first day of the model's first year. */
    public static Date getModelBeginDate(long modelId) {
        String first = QueryServiceHelper.query("bcm_fymembertree", "number", new QFilter[]{new QFilter("model", "=", modelId)}, "number").stream()
                .map(d -> d.getString("number")).filter(n -> n.matches("\\D*\\d{4}")).findFirst().orElse(null);
        if (first == null) {
            // Null when no year number matches, and then checkModelDate lets every date pass.
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(Integer.parseInt(first.replaceAll("\\D", "")), Calendar.JANUARY, 1);
        return c.getTime();
    }

    /** A message when a change date lies before the model's first year, else null. */
    public static String checkModelDate(long modelId, Date date) {
        Date begin = getModelBeginDate(modelId);
        // A null date passes, and so does a date on the model's first day itself.
        if (begin != null && date != null && date.before(begin)) {
            return ResManager.loadKDString("生效日期不能早于体系的开始日期。", "EntityVersioningUtil_0", "fi-bcm-business");
        }
        return null;
    }
}
