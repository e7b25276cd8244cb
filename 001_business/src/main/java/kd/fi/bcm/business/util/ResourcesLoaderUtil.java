/*
 * Parses the formula settings from a JSON resource on first use and keeps them in a static map
 * keyed by the upper-cased number. Both public methods load the map while it is still null and
 * then read it. A missing resource leaves the map empty.
 */
package kd.fi.bcm.business.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.model.formula.Formula;

/**
 * Formula types registered in the resource formula/formulas.json (number to its settings).
 */
public class ResourcesLoaderUtil {

    private static volatile Map<String, Formula> formulas;

    private ResourcesLoaderUtil() {
    }

    private static Map<String, Formula> load() {
        Map<String, Formula> result = new HashMap<>(16);
        try (InputStream in = ResourcesLoaderUtil.class.getResourceAsStream("/formula/formulas.json")) {
            if (in != null) {
                JSONObject all = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
                for (String number : all.keySet()) {
                    Formula formula = all.getJSONObject(number).toJavaObject(Formula.class);
                    formula.setNumber(number);
                    // The formula is stored under the upper-cased key but keeps its number as
                    // written. For example, "sum" is found under "SUM" but reports "sum".
                    result.put(number.toUpperCase(), formula);
                }
            }
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return result;
    }

    /** Numbers of the registered formula types. */
    public static Set<String> getFormulaNumbers() {
        if (formulas == null) {
            formulas = load();
        }
        Set<String> numbers = new HashSet<>(formulas.size());
        // Reads the numbers from the formulas rather than the keys, so they keep their original
        // case.
        formulas.values().forEach(f -> numbers.add(f.getNumber()));
        return numbers;
    }

    /** The registered formula type, or one without settings when the number is not registered. */
    public static Formula getFormulaByNumber(String number) {
        if (formulas == null) {
            formulas = load();
        }
        Formula formula = formulas.get(number.toUpperCase());
        if (formula == null) {
            // An unknown number yields a fresh Formula carrying that number, so the result is
            // never null.
            formula = new Formula();
            formula.setNumber(number);
        }
        return formula;
    }
}
