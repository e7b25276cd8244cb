/*
 * Rounds the money values of a cube save before they are written. handle finds each cell's
 * account, scenario and currency, either from the fixed dimensions or from the cell's key. It uses
 * the account's own scale from bcm_accountmembertree when one is set, and otherwise the scale the
 * scenario gives the currency in bcm_scenemembertree, which defaults to 2. It then caps every
 * value at 10 places through handleToOlapScale, and both steps do nothing when the save has no
 * money measure. getNewCurrencyScale makes the same choice for a single account outside a save.
 */
package kd.fi.bcm.business.olap.scale;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

import kotlin.Pair;

/**
 * Decimal places of amounts: an account's own scale (field scale of the account member) or else the
 * scale the scenario gives the currency (entry scaleentry of the scenario member, 2 by default).
 * The cube keeps at most OLAP_SCALE places.
 */
public class CurrencyScaleHandler {

    private static final int OLAP_SCALE = 10;
    private static final int DEFAULT_SCALE = 2;

    private CurrencyScaleHandler() {
    }

    /** Account number to its own scale, for the accounts that have one. */
    public static Map<String, Integer> getAccountScale(long modelId) {
        Map<String, Integer> result = new HashMap<>(16);
        // Only scales above 0 are loaded, so an account with scale 0 falls back to the currency
        // scale.
        QFilter qf = new QFilter("model", "=", modelId).and("scale", ">", 0);
        QueryServiceHelper.query("bcm_accountmembertree", "number,scale", qf.toArray()).forEach(e -> result.put(e.getString("number"), e.getInt("scale")));
        return result;
    }

    private static int getCurrencyScale(long modelId, String sceneNumber, String currencyNumber) {
        QFilter qf = new QFilter("model", "=", modelId).and("number", "=", sceneNumber).and("scaleentry.currency.number", "=", currencyNumber);
        DynamicObject scene = QueryServiceHelper.queryOne("bcm_scenemembertree", "scaleentry.scale", qf.toArray());
        // Falls back to 2 when the scenario has no entry for the currency or the entry's scale is
        // empty.
        return scene == null || scene.get("scaleentry.scale") == null ? DEFAULT_SCALE : scene.getInt("scaleentry.scale");
    }

    public static int getNewCurrencyScale(long modelId, String sceneNumber, String currencyNumber, String accountNumber) {
        // Loads every account scale of the model just to look up one account; a null account goes
        // straight to the currency scale.
        Integer accountScale = accountNumber == null ? null : getAccountScale(modelId).get(accountNumber);
        return accountScale != null ? accountScale : getCurrencyScale(modelId, sceneNumber, currencyNumber);
    }

    /**
     * A fixed dimension takes precedence over a cross dimension. The index into the key follows
     * the order of info.getDimensions(), and the result is null when the dimension appears in
     * neither.
     */
    private static String member(SaveCommandInfo info, String dim, MembersKey key) {
        for (FixedDimension fd : info.getFixedDimensions()) {
            if (dim.equals(fd.getName())) {
                return fd.getValue();
            }
        }
        int i = info.getDimensions().indexOf(dim);
        return i < 0 ? null : String.valueOf(key.get(i));
    }

    private static boolean hasMoney(SaveCommandInfo info) {
        return info.getMeasures().contains(FacTabFieldDefEnum.FIELD_MONEY.getField());
    }

    /** Rounds the amounts to the scale of their scenario, currency and account, then to the cube's. */
    public static void handle(SaveCommandInfo info, CellSet cells, String cube) {
        if (hasMoney(info)) {
            long modelId = MemberReader.findModelIdByNum(cube);
            Map<String, Integer> accountScale = getAccountScale(modelId);
            // Caches one scale per "scene|currency" pair, so each pair is queried at most once per
            // save.
            Map<String, Integer> currencyScale = new HashMap<>(8);
            rescale(info, cells, key -> {
                Integer scale = accountScale.get(member(info, PresetConstant.ACCOUNT_DIM, key));
                if (scale != null) {
                    return scale;
                }
                String scene = member(info, PresetConstant.SCENE_DIM, key);
                String currency = member(info, PresetConstant.CURRENCY_DIM, key);
                // A key missing the scenario or currency dimension is cached and queried under the
                // text "null".
                return currencyScale.computeIfAbsent(scene + "|" + currency, k -> getCurrencyScale(modelId, scene, currency));
            });
        }
        // Runs after the scenario and currency rounding as well. With an account scale of 12,
        // values end up rounded to 10 places.
        handleToOlapScale(info, cells);
    }

    /** Limits the amounts to the places the cube keeps. */
    public static void handleToOlapScale(SaveCommandInfo info, CellSet cells) {
        if (hasMoney(info)) {
            rescale(info, cells, key -> OLAP_SCALE);
        }
    }

    private static void rescale(SaveCommandInfo info, CellSet cells, Function<MembersKey, Integer> scaleOf) {
        String money = FacTabFieldDefEnum.FIELD_MONEY.getField();
        // Entries are collected first, so the cell set is not changed while its iterator is still
        // open.
        List<Pair<MembersKey, Object>> entries = new ArrayList<>(cells.getCount());
        for (Iterator<Pair<MembersKey, Object>> it = cells.getMetricEntries(money); it.hasNext(); ) {
            entries.add(it.next());
        }
        for (Pair<MembersKey, Object> e : entries) {
            // Only BigDecimal values are rounded; any other value type is left as it is.
            if (e.getSecond() instanceof BigDecimal) {
                BigDecimal value = (BigDecimal) e.getSecond();
                int scale = scaleOf.apply(e.getFirst());
                // Values are only shortened, never padded: with a target of 2, 1.23456 becomes
                // 1.23, 1.235 becomes 1.24 (HALF_UP), and 1.2 stays 1.2.
                if (value.scale() > scale) {
                    cells.set(e.getFirst().toArray(), money, value.setScale(scale, RoundingMode.HALF_UP));
                }
            }
        }
    }
}
