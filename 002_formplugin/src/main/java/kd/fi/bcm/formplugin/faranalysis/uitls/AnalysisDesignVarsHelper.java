package kd.fi.bcm.formplugin.faranalysis.uitls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns variable lists into the parameters the analysis front end edits: each with its value
 * (modifyvalue, empty until the user sets one) besides the default.
 */
public class AnalysisDesignVarsHelper {

    public static List<Map<String, Object>> buildCommonVarParams(List<Map<String, String>> variables, Long modelId) {
        List<Map<String, Object>> result = new ArrayList<>(variables.size());
        for (Map<String, String> variable : variables) {
            // The variable map is copied, so the caller's maps are not changed and all their keys
            // are kept.
            Map<String, Object> param = new HashMap<>(variable);
            // Null means the user has not set a value; the default stays under its own key.
            param.put("modifyvalue", null);
            param.put("modelId", modelId);
            result.add(param);
        }
        return result;
    }
}
