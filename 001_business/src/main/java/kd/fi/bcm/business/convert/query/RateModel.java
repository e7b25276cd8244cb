package kd.fi.bcm.business.convert.query;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

/**
 * The rates between two currencies for one period: beginning of year, average from beginning of
 * year, user defined from beginning of year, closing, average and user defined, plus every rate by
 * its number ("ClosingRate", "UserdefinedRate3" ...); whether they multiply (else divide), and the
 * precision.
 */
public class RateModel {

    /**
     * Every named rate is null, the rate map is empty, multiply is true and precision is 0.
     * RateSchema returns this shared instance for the empty schema, and ConvertServiceHelper reads
     * it as no rate found.
     */
    public static final RateModel EMPTY_RATE_MODEL = new RateModel(null, null, null, null, null, null, Collections.emptyMap(), true, 0, null);

    private final BigDecimal beginyearRate;
    private final BigDecimal beginyearAvgRate;
    private final BigDecimal beginyearUfRate;
    private final BigDecimal periodendRate;
    private final BigDecimal averageRate;
    private final BigDecimal userdefineRate;
    /**
     * Kept as passed. getRateByNumber returns null for a number it does not hold.
     */
    private final Map<String, BigDecimal> rateMap;
    /**
     * True multiplies by the rate, false divides by it. For example, 100 at rate 0.5 gives 50 when
     * multiplying and 200 when dividing.
     */
    private final boolean multiply;
    private final int precision;
    private final String rateEntity;
    /**
     * The only mutable field. A RateModel cached in a RateSchema is shared, so a tag set on it is
     * seen by every reader of that schema.
     */
    private String tag;

    public RateModel(BigDecimal beginyearRate, BigDecimal beginyearAvgRate, BigDecimal beginyearUfRate, BigDecimal periodendRate,
                     BigDecimal averageRate, BigDecimal userdefineRate, Map<String, BigDecimal> rateMap, boolean multiply, int precision, String rateEntity) {
        this.beginyearRate = beginyearRate;
        this.beginyearAvgRate = beginyearAvgRate;
        this.beginyearUfRate = beginyearUfRate;
        this.periodendRate = periodendRate;
        this.averageRate = averageRate;
        this.userdefineRate = userdefineRate;
        this.rateMap = rateMap;
        this.multiply = multiply;
        this.precision = precision;
        this.rateEntity = rateEntity;
    }

    public BigDecimal getBeginyearRate() {
        return beginyearRate;
    }

    public BigDecimal getBeginyearAvgRate() {
        return beginyearAvgRate;
    }

    public BigDecimal getBeginyearUfRate() {
        return beginyearUfRate;
    }

    public BigDecimal getPeriodendRate() {
        return periodendRate;
    }

    public BigDecimal getAverageRate() {
        return averageRate;
    }

    public BigDecimal getUserdefineRate() {
        return userdefineRate;
    }

    public BigDecimal getRateByNumber(String number) {
        return rateMap.get(number);
    }

    public boolean isMultiply() {
        return multiply;
    }

    public int getPrecision() {
        return precision;
    }

    /** The entity whose rate table the rates come from. */
    public String getRateEntity() {
        return rateEntity;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
