/*
 * Renders one disclosure module into a Word run, taking the module properties either from a poi-tl
 * render context or directly. createModule writes the data result message through VarPoi when the
 * code is not "0000". Otherwise it dispatches on the module type: table of contents, report info
 * and variables are handled here, while charts, tables and report sections go to the Poi classes.
 * A null model, or an exception thrown while dispatching, becomes a bold, shaded error message
 * written into the run instead of being thrown.
 */
package kd.fi.bcm.formplugin.disclosure.word.poi;

import com.alibaba.fastjson.JSONObject;
import com.deepoove.poi.render.RenderContext;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.disclosure.enums.ModuleEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;

import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;

public class WordModuleUtils {
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WordModuleUtils.class);

    public static void createModule(RenderContext<JSONObject> context) {
    	String msg = "";
    	// The context's thing is the module property JSON. A null model gets the same error text
    	// as the overload below.
    	JSONObject moduleProperties = context.getThing();
    	if(moduleProperties == null ) {
    		msg = ResManager.loadKDString("渲染组件时，组件数据模型为空，请重新生成或预览！", "FidmCalculate_6",
    				"fi-bcm-formplugin");
    		writeError(context.getRun(), msg);
    		return;
    	}
    	createModule(context.getRun(),moduleProperties);
    }
    
    public static void createModule(XWPFRun run, JSONObject moduleProperties) {
    	String msg = "";
    	if(moduleProperties == null ) {
    		msg = ResManager.loadKDString("渲染组件时，组件数据模型为空，请重新生成或预览！", "FidmCalculate_6",
    				"fi-bcm-formplugin");
    		writeError(run, msg);
    		return;
    	}
    	// These reads sit outside the try, so moduleName is available to the error message built
    	// in the catch block.
    	Long moduleId = moduleProperties.getLong("id");
    	String moduleType = moduleProperties.getString("type");
    	String moduleName = moduleProperties.getString("name");
        try {
        	// A missing code defaults to "0000", so a module without a dataResult is rendered as
        	// successful.
        	String code = DisclosureJsonHelper.getValue(moduleProperties, "dataResult", "code","0000");
        	if(!"0000".equals(code)) {
        		msg = DisclosureJsonHelper.getValue(moduleProperties, "dataResult", "message","");
        		// The error message goes through the same field writer as variables, so it appears
        		// as field text at the module's place.
        		VarPoi.bind(run, moduleId, msg);
        		return;
        	}
            // Types are checked in sequence and each branch returns. A type that matches none of
            // them leaves the run unchanged.
            if (ModuleEnum.TOC.getType().equals(moduleType)) {
                bindToc(run, moduleProperties);
                return;
            }
            if (ModuleEnum.REPORT_INFO.getType().equals(moduleType)) {
                bindReportInfo(run, moduleProperties);
                return;
            }
            if (ModuleEnum.VAR.getType().equals(moduleType)) {
               VarPoi.bind(run, moduleProperties);
                return;
            }
            
            if (ModuleEnum.PIE.getType().equals(moduleType)) {
            	PiePoi.bind(run, moduleProperties);
                 return;
             }
            
            if (ModuleEnum.DOUGHNUT.getType().equals(moduleType)) {
            	DoughnutPoi.bind(run, moduleProperties);
                 return;
             }
            
            // All four stacked and clustered bar and column types share one renderer, as do the
            // two line-plus-column types below.
            if (ModuleEnum.STACKED_COLUMNAR.getType().equals(moduleType) ||  ModuleEnum.STACKED_BAR.getType().equals(moduleType) 
            		|| ModuleEnum.CLUSTERED_COLUMNAR.getType().equals(moduleType) || ModuleEnum.CLUSTERED_BAR.getType().equals(moduleType)) {
            	BarPoi.bind(run, moduleProperties);
                 return;
             }
            
            if (ModuleEnum.LINE.getType().equals(moduleType)) {
            	LinePoi.bind(run, moduleProperties);
                 return;
             }
            
            if (ModuleEnum.AREA.getType().equals(moduleType)) {
            	AreaPoi.bind(run, moduleProperties);
                 return;
             }
            
            if (ModuleEnum.LINE_STACKED_COLUMNAR.getType().equals(moduleType) || ModuleEnum.LINE_CLUSTERED_COLUMNAR.getType().equals(moduleType) ) {
            	LineColumnarPoi.bind(run, moduleProperties);
                 return;
             }
            
            if (ModuleEnum.TABLE.getType().equals(moduleType)) {
            	TablePoi.bind(run, moduleProperties);
                 return;
             }
            
            if (ModuleEnum.REPORT_SECTION.getType().equals(moduleType)) {
            	ReportSectionPoi.bind(run, moduleProperties);
                 return;
             }
        } catch (Exception ex) {
        	logger.error("dm ModuleGeneral bind error", ex);
        	// The module name is put into the message, so the output document shows which module
        	// failed.
        	msg = String.format(ResManager.loadKDString("%s:组件渲染错误，请检查组件格式设置或异常日志信息！",
            		"FidmCalculate_9", "fi-bcm-formplugin"),moduleName);
        	writeError(run, msg);
        }
    }

    private static void bindToc(XWPFRun where, JSONObject moduleProperties) {
        JSONObject dataObject = DisclosureJsonHelper.getJsonObject(moduleProperties, "dataResult", "data");
        // labelName falls back to "Table of Contents" when the data has no label.
        String thing = DisclosureJsonHelper.getValue(dataObject, "labelName", "Table of Contents");
        // Reuses the existing run properties when present instead of adding a second set, then
        // shades the run with the same fill as error messages.
        CTShd ctShd = (where.getCTR().isSetRPr() ? where.getCTR().getRPr() : where.getCTR().addNewRPr()).addNewShd();
        ctShd.setFill("ffff00");
        where.setText(thing, 0);
        where.setBold(true);
        where.setFontSize(16);
        where.setItalic(true);
        where.setUnderline(UnderlinePatterns.SINGLE);
    }

    private static void bindReportInfo(XWPFRun where, JSONObject moduleProperties) {
        JSONObject dataObject = DisclosureJsonHelper.getJsonObject(moduleProperties, "dataResult", "data");
        // Missing text falls back to "", which overwrites the placeholder and leaves the run
        // empty.
        String thing = DisclosureJsonHelper.getValue(dataObject, "text", "");
        where.setText(thing, 0);
    }

    private static void writeError(XWPFRun where, String msg) {
        try {
            // Always adds a fresh run-properties element. Any failure while writing the message is
            // only logged.
            CTShd ctShd = where.getCTR().addNewRPr().addNewShd();
            ctShd.setFill("ffff00");
            where.setText(msg, 0);
            where.setBold(true);
            where.setFontSize(16);
        } catch (Exception ex) {
        	logger.error("ModuleGeneral writeError error", ex);
        }
    }
}
