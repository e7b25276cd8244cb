package kd.fi.bcm.common.enums.chkcheck;

/** What a failed check does: tip only, tip and block reporting, or note it ("chkeffecttype"). */
public enum CHKCheckEffectEnum {
    TipAndNotReport("1"),
    TipAndReport("2"),
    NoteAndReport("3");

    private final String index;

    CHKCheckEffectEnum(String index) {
        this.index = index;
    }

    /**
     * Null or an unknown index gives TipAndNotReport, the effect that blocks reporting.
     */
    public static CHKCheckEffectEnum getCHKCheckEffectByIndex(String index) {
        for (CHKCheckEffectEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return TipAndNotReport;
    }
}
