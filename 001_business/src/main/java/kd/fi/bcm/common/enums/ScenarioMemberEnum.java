package kd.fi.bcm.common.enums;

/** Kinds of scenario by the periods they report on: months (M_M01..M_M12) or quarters (Q_Q1..Q_Q4). */
public enum ScenarioMemberEnum {
    MRpt("M_M", 12, "%02d"),
    QRpt("Q_Q", 4, "%d");

    private final String periodPrefix;
    private final int periodCount;
    private final String indexFormat;

    ScenarioMemberEnum(String periodPrefix, int periodCount, String indexFormat) {
        this.periodPrefix = periodPrefix;
        this.periodCount = periodCount;
        this.indexFormat = indexFormat;
    }

    public int getPeriodCount() {
        return periodCount;
    }

    /** The number of the period with the given index (1 based) in a year. */
    public String getPeriodNumber(int index) {
        // The index is not range checked: MRpt gives "M_M03" for 3 and "M_M13" for 13, and QRpt
        // gives "Q_Q3" for 3.
        return periodPrefix + String.format(indexFormat, index);
    }

    /** The kind of a scenario by its number: quarterly report scenarios contain "QRpt". */
    public static ScenarioMemberEnum getMemberByNumber(String scenarioNumber) {
        // Null gives MRpt; the match is case sensitive.
        return scenarioNumber != null && scenarioNumber.contains("QRpt") ? QRpt : MRpt;
    }

    /** The kind of periods a period number belongs to. */
    public static ScenarioMemberEnum getByPeriod(String periodNumber) {
        // Null or any other prefix gives MRpt.
        return periodNumber != null && periodNumber.startsWith(QRpt.periodPrefix) ? QRpt : MRpt;
    }
}
