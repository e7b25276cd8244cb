package kd.fi.bcm.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.tuple.Triple;

import kd.bos.dataentity.Tuple;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;

/**
 * Fiscal years ("FY2023") and standard periods (months "M_M01".."M_M12", quarters "Q_Q1".."Q_Q4"):
 * previous periods and years, relative members (CurrentYear, LastYear, CurrentPeriod, LastPeriod)
 * and the dates a period covers.
 */
public class PeriodUtils {
    /**
     * "M_M1", "M_M13" and "Q_Q5" are not standard, and neither are lower-case forms.
     */
    private static final Pattern STANDARD = Pattern.compile("M_M(0[1-9]|1[0-2])|Q_Q[1-4]");
    private static final String FY = "FY";

    private PeriodUtils() {
    }

    public static boolean isStandardPeriod(String period) {
        return period != null && STANDARD.matcher(period).matches();
    }

    /** The index of a standard period in its year: the month (1-12) or the quarter (1-4). */
    public static int trans2IntPeriod(String period) {
        // Reads the digits after the three-character prefix: "M_M07" gives 7 and "Q_Q3" gives 3.
        // Callers pass standard periods, because other text can throw NumberFormatException.
        return Integer.parseInt(period.substring(3));
    }

    /** "M" for a month, "Q" for a quarter. */
    public static String getPeriodType(String period) {
        // Reads only the first character and does not check the rest.
        return period.substring(0, 1);
    }

    public static boolean isFirstPeriod(String period) {
        return isStandardPeriod(period) && trans2IntPeriod(period) == 1;
    }

    public static boolean isFirstPeriod(String modelNum, String period) {
        return isFirstPeriod(period);
    }

    private static int year(String yearNum) {
        // Accepts "FY2023" or "2023", and both give 2023.
        return Integer.parseInt(yearNum.startsWith(FY) ? yearNum.substring(2) : yearNum);
    }

    /** The year before, when the model has it. */
    public static Optional<String> getLastYear(String modelNum, String yearNum) {
        // "FY2023" gives "FY2022", or empty when the model has no such year member.
        String last = FY + (year(yearNum) - 1);
        return MemberReader.findFyMemberByNum(modelNum, last) == IDNumberTreeNode.NotFoundTreeNode ? Optional.empty() : Optional.of(last);
    }

    /** The period before; at the first period the last period of the year before, when crossYear. */
    public static Optional<String> getLastPeriod(String modelNum, String yearNum, String period, boolean crossYear) {
        if (!isStandardPeriod(period)) {
            return Optional.empty();
        }
        ScenarioMemberEnum kind = ScenarioMemberEnum.getByPeriod(period);
        int index = trans2IntPeriod(period);
        if (index > 1) {
            // For example "M_M05" gives the month-4 member of the same kind.
            return Optional.of(kind.getPeriodNumber(index - 1));
        }
        // At period 1 this gives the last period of the same kind, for example month 12. The year
        // change is left to the caller.
        return crossYear ? Optional.of(kind.getPeriodNumber(kind.getPeriodCount())) : Optional.empty();
    }

    /** {year, period} of the period before, stepping into the year before at the first period. */
    public static String[] getLastPeriodIncludeYear(String modelNum, String yearNum, String period) {
        return getLastPeriodIncludeYear(modelNum, yearNum, period, true);
    }

    /** As above; at the first period only when crossYear, else null. */
    public static String[] getLastPeriodIncludeYear(String modelNum, String yearNum, String period, boolean crossYear) {
        Optional<String> last = getLastPeriod(modelNum, yearNum, period, crossYear);
        if (!last.isPresent()) {
            return null;
        }
        // The year steps back only at the first period. ("FY2023", "M_M01") gives {"FY2022", the
        // month-12 member}.
        return new String[]{isFirstPeriod(period) ? FY + (year(yearNum) - 1) : yearNum, last.get()};
    }

    /** A year member of a formula made concrete: CurrentYear/$cur the year itself, LastYear the year before. */
    public static Optional<String> trans2SpecificFy(String modelNum, String yearNum, String value) {
        // "$cur" is accepted by both the year form and the period form. Any other value gives
        // empty.
        if ("CurrentYear".equals(value) || "$cur".equals(value)) {
            return Optional.of(yearNum);
        }
        return "LastYear".equals(value) ? getLastYear(modelNum, yearNum) : Optional.empty();
    }

    /** A period member of a formula made concrete: CurrentPeriod/$cur the period, LastPeriod the one before. */
    public static Optional<String> trans2SpecificPeriod(String modelNum, String yearNum, String period, String value, boolean crossYear) {
        if ("CurrentPeriod".equals(value) || "$cur".equals(value)) {
            return Optional.of(period);
        }
        return "LastPeriod".equals(value) ? getLastPeriod(modelNum, yearNum, period, crossYear) : Optional.empty();
    }

    /** (year, period) a report cell asks for, relative periods resolved against the current period. */
    public static Pair<String, String> trans2SpecificPeriodForReport(String modelNum, String scenario, String currentPeriod,
            String yearNum, String period) {
        if ("CurrentPeriod".equals(period)) {
            return Pair.onePair(yearNum, currentPeriod);
        }
        if ("LastPeriod".equals(period)) {
            String[] last = getLastPeriodIncludeYear(modelNum, yearNum, currentPeriod, true);
            // When currentPeriod is not standard, the cell keeps the literal "LastPeriod" and the
            // given year.
            return last == null ? Pair.onePair(yearNum, period) : Pair.onePair(last[0], last[1]);
        }
        return Pair.onePair(yearNum, period);
    }

    /** Ids of the year and period the given offsets away (periods roll over into other years). */
    public static Tuple<Long, Long> getPeriodByOffset(long modelId, ScenarioMemberEnum kind, long yearId, long periodId,
            int yearOffset, int periodOffset) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        int year = year(MemberReader.findFyMemberById(modelNum, yearId).getNumber()) + yearOffset;
        // The index is 0-based here so the offset can roll over with floorDiv and floorMod.
        int index = trans2IntPeriod(MemberReader.findPeriodMemberById(modelNum, periodId).getNumber()) - 1 + periodOffset;
        // floorDiv and floorMod roll negative offsets back as well. Month 2 with offset -3 gives
        // index -2, which is month 11 of the year before.
        year += Math.floorDiv(index, kind.getPeriodCount());
        index = Math.floorMod(index, kind.getPeriodCount()) + 1;
        return Tuple.create(MemberReader.findFyMemberByNum(modelNum, FY + year).getId(),
                MemberReader.findPeriodMemberByNum(modelNum, kind.getPeriodNumber(index)).getId());
    }

    /**
     * month is 0-based as in Calendar, so 0 is January. The Calendar is lenient, so month 12 rolls
     * into January of the next year.
     */
    public static Date getDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time, so the date falls at midnight with no leftover
        // milliseconds.
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTime();
    }

    /** {first day, last day} of a standard period of a fiscal year. */
    public static Date[] calcStartAndEndDate(Long modelId, String yearNum, String period) {
        // Any period kind other than QRpt is taken as a month.
        int months = ScenarioMemberEnum.getByPeriod(period) == ScenarioMemberEnum.QRpt ? 3 : 1;
        // firstMonth is 0-based, so "Q_Q2" gives 3, which is April.
        int firstMonth = (trans2IntPeriod(period) - 1) * months;
        Calendar end = Calendar.getInstance();
        // This is the first day after the period, minus one day. Q4 asks for month 12, which rolls
        // to January 1 of the next year, and the result is the last day of December.
        end.setTime(getDate(year(yearNum), firstMonth + months, 1));
        end.add(Calendar.DAY_OF_MONTH, -1);
        return new Date[]{getDate(year(yearNum), firstMonth, 1), end.getTime()};
    }

    public static Date[] calcStartAndEndDate(long modelId, long yearId, long periodId) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        return calcStartAndEndDate(modelId, MemberReader.findFyMemberById(modelNum, yearId).getNumber(),
                MemberReader.findPeriodMemberById(modelNum, periodId).getNumber());
    }

    /** (first day of the year, first day of the period, last day of the period). */
    public static Triple<Date, Date, Date> getPeiodStartEndAndYearStartDate(String year, long periodId) {
        // The period id must match a row, because queryOne gives none otherwise.
        String period = QueryServiceHelper.queryOne("bcm_periodmembertree", "number",
                new QFilter[]{new QFilter("id", "=", periodId)}).getString("number");
        Date[] dates = calcStartAndEndDate(0L, year, period);
        // Month 0 is January, so this is January 1 of the year.
        return Triple.of(getDate(year(year), 0, 1), dates[0], dates[1]);
    }

    public static String formatDate(Date date) {
        // The format is "yyyy-MM-dd" in the default time zone.
        return DateFormatUtils.ISO_8601_EXTENDED_DATE_FORMAT.format(date);
    }
}
