package kd.fi.bcm.formplugin.faranalysis.uitls;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.formplugin.disclosure.variable.VariableService;

/**
 * Variables of the analysis designer.
 */
public class AnalysisVariableHelper {

    /**
     * Where a variable applies: the whole model or one chapter.
     */
    public enum VariableType {
        /**
         * The codes "1" and "2" are what getType returns and what goes into a variable's "scope".
         */
        GLOBAL("1"),
        CHAPTER("2");

        private final String type;

        VariableType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    public static List<Map<String, String>> getGlobalVariableList(Long dmModelId) {
        return VariableService.getVariableTreeList(dmModelId);
    }

    public static List<Map<String, String>> getChapterVariableList(Long dmModelId, Long chapterId) {
        return VariableService.getChapterTreeList(dmModelId, chapterId);
    }

    /**
     * The variable rows in the shape of the variable lists (id, number, name, type, defaultvalue),
     * marked with where they apply ("scope") and the source model ("modelId").
     */
    public static List<Map<String, String>> setVarStructure(DynamicObjectCollection variables, Long modelId, String variableType) {
        List<Map<String, String>> result = new ArrayList<>(variables.size());
        for (DynamicObject var : variables) {
            // scope and modelId are put after toNode, so they overwrite any keys of the same name.
            Map<String, String> item = VariableService.toNode(var);
            item.put("scope", variableType);
            // The model id is stored as text; a null id becomes "null".
            item.put("modelId", String.valueOf(modelId));
            result.add(item);
        }
        return result;
    }
}
