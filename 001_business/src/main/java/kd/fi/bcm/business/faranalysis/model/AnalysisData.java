/*
 * A plain mutable bean tree. The root holds a chapter id, the page-level QueryConfig and one Item.
 * The Item's Dataset and Chart carry their own ParamData lists, and the Chart also holds a second
 * QueryConfig. Every field starts as null, and setters store the given references without copying,
 * so any list passed in stays shared with the caller.
 */
package kd.fi.bcm.business.faranalysis.model;

import java.util.List;

/**
 * What an analysis page sends to compute an item's dataset: the chapter, the page's query
 * parameters, and the item's dataset and chart parameters.
 */
public class AnalysisData {

    /** Dimension and variable parameters of a query. */
    public static class QueryConfig {
        /**
         * Null until set, because no empty list is created by default.
         */
        private List<ParamData> dimList;
        private List<ParamData> varList;

        public List<ParamData> getDimList() {
            return dimList;
        }

        public void setDimList(List<ParamData> dimList) {
            this.dimList = dimList;
        }

        public List<ParamData> getVarList() {
            return varList;
        }

        public void setVarList(List<ParamData> varList) {
            this.varList = varList;
        }
    }

    /** Parameters the dataset's creator set. */
    public static class Dataset {
        private List<ParamData> varParams;
        private List<ParamData> dimParams;

        public List<ParamData> getVarParams() {
            return varParams;
        }

        public void setVarParams(List<ParamData> varParams) {
            this.varParams = varParams;
        }

        public List<ParamData> getDimParams() {
            return dimParams;
        }

        public void setDimParams(List<ParamData> dimParams) {
            this.dimParams = dimParams;
        }
    }

    /** Chart settings: whether its own parameters apply, and which. */
    public static class Chart {
        /**
         * A boxed Boolean, so it can be null as well as true or false. Readers must handle the
         * null case before unboxing it.
         */
        private Boolean chartParameters;
        /**
         * Chart-level query settings, kept separate from the root's page-level queryConfig.
         */
        private QueryConfig queryConfig;

        public Boolean getChartParameters() {
            return chartParameters;
        }

        public void setChartParameters(Boolean chartParameters) {
            this.chartParameters = chartParameters;
        }

        public QueryConfig getQueryConfig() {
            return queryConfig;
        }

        public void setQueryConfig(QueryConfig queryConfig) {
            this.queryConfig = queryConfig;
        }
    }

    /** The item computed: its dataset and chart. */
    public static class Item {
        private Dataset dataset;
        /**
         * Holds the item's Chart. Its getter and setter follow the field's name, as getC and setC.
         */
        private Chart c;

        public Dataset getDataset() {
            return dataset;
        }

        public void setDataset(Dataset dataset) {
            this.dataset = dataset;
        }

        public Chart getC() {
            return c;
        }

        public void setC(Chart c) {
            this.c = c;
        }
    }

    /**
     * May be null, and unboxing it into a long then throws NullPointerException.
     */
    private Long chapterId;
    private QueryConfig queryConfig;
    private Item item;

    public Long getChapterId() {
        return chapterId;
    }

    public void setChapterId(Long chapterId) {
        this.chapterId = chapterId;
    }

    public QueryConfig getQueryConfig() {
        return queryConfig;
    }

    public void setQueryConfig(QueryConfig queryConfig) {
        this.queryConfig = queryConfig;
    }

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }
}
