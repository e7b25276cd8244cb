package kd.fi.bcm.formplugin.disclosure.word.poi;

import org.apache.poi.xddf.usermodel.chart.XDDFChart;
import org.apache.poi.xddf.usermodel.chart.XDDFDoughnutChartData;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDoughnutChart;

/**
 * Doughnut chart data over a doughnut chart newly inserted in a chart's plot area; the library's
 * constructor is not public.
 */
public class DoughnutChartData extends XDDFDoughnutChartData {

    /**
     * This subclass only opens the library's non-public constructor. The given chart element must
     * already be in the parent's plot area.
     */
    public DoughnutChartData(XDDFChart parent, CTDoughnutChart chart) {
        super(parent, chart);
    }
}
