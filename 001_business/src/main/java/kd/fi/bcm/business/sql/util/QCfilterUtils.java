package kd.fi.bcm.business.sql.util;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PeriodTypeEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

public class QCfilterUtils {

    private QCfilterUtils() {
    }

    /**
     * Filter on the fields fy and period: the given year and period, or for the PRE type the period
     * before it (the last period of the year before for a first period).
     */
    public static QFBuilder getFyAndPeriodFilter(String modelId, String fyId, String periodId, String type) {
        // fyId and periodId must be decimal longs.
        long fy = Long.parseLong(fyId);
        long period = Long.parseLong(periodId);
        // A null type, or any type other than PRE, keeps the given year and period.
        if (PeriodTypeEnum.PRE.getIndex().equals(type)) {
            String modelNum = MemberReader.findModelNumberById(Long.valueOf(modelId));
            // last[0] is the year number and last[1] the period number. Example: for the first
            // period of a year, this gives the year before and its last period.
            String[] last = PeriodUtils.getLastPeriodIncludeYear(modelNum,
                    MemberReader.findFyMemberById(modelNum, fy).getNumber(), MemberReader.findPeriodMemberById(modelNum, period).getNumber());
            IDNumberTreeNode lastFy = MemberReader.findFyMemberByNum(modelNum, last[0]);
            IDNumberTreeNode lastPeriod = MemberReader.findPeriodMemberByNum(modelNum, last[1]);
            fy = lastFy.getId();
            period = lastPeriod.getId();
        }
        QFBuilder builder = new QFBuilder("fy", "=", fy);
        builder.add("period", "=", period);
        return builder;
    }
}
