/*
 * Opens the drill-through target for a data trace within one model and form view. Traces from
 * data-integration output open the integration execution-detail report in a new tab. This happens
 * only after the recorded table and row are confirmed to still exist, and the trace's dimension
 * member numbers are converted to ids. Any other trace opens the general link query list via
 * LinkFormulaUtil, with the trace serialized to JSON.
 */
package kd.fi.bcm.business.linkquery;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.report.ReportShowParameter;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTraceSourceEnum;
import kd.fi.bcm.common.json.JacksonUtils;

public class LinkQueryService {
	private long modelId;
	private IFormView view;

	public LinkQueryService(long modelId,IFormView view) {
		this.modelId = modelId;
		this.view = view;
	}

	/**
	 * memberMap supplies the Entity, Year and Period member numbers; commParam is forwarded as the
	 * form's "ids" parameter.
	 */
	public void link(DataTraceFrom dtf,Map<String,String>memberMap,boolean isEntityTab, Map<String,Object> commParam){
		if (DataTraceSourceEnum.DI_OUTPUT.getCode().equals(dtf.getF())) {
			linkDiByDataTrace(dtf,memberMap);
		} else {
			FormShowParameter parameter = LinkFormulaUtil.getLinkQueryParameter(isEntityTab, JacksonUtils.toJson(dtf), memberMap.get("Entity"), memberMap.get("Year"), memberMap.get("Period"), commParam);
			view.showForm(parameter);
		}
	}

	/**
	 * The trace's "d" value is a JSON object whose "table" and "id" locate the source row, and
	 * whose currency, scheme and executeId are passed to the report.
	 */
	public void linkDiByDataTrace(DataTraceFrom dtf,Map<String,String>dimMembers) {
		String traceJson = dtf.getD();
		JSONObject json = JSON.parseObject(traceJson);
		String table = json.getString("table");
		Long id = json.getLong("id");
		// Checking the table first turns a dropped table into the same business message as a
		// missing row, instead of a database error.
		if (!DB.exitsTable(BCMConstant.DBROUTE, table)) {
			throw new KDBizException(ResManager.loadKDString("当前维度组合不存在联查数据或联查数据被清除，不能联查。",
					"LinkQueryService_1", "fi-bcm-business",
					new Object[0]));
		}
		String sql = "select fidnew from " + table + " where fidnew = ?";
		DataSet ds = DB.queryDataSet("LinkQueryService", BCMConstant.DBROUTE, sql, new Object[]{id});
		try {
			if (!ds.hasNext()) {
				throw new KDBizException(ResManager.loadKDString("当前维度组合不存在联查数据或联查数据被清除，不能联查。",
						"LinkQueryService_1", "fi-bcm-business",
						new Object[0]));
			}
		} finally {
			ds.close();
		}

		showForm(json,dimMembers);
	}

	/**
	 * Each scenario, year, period and entity member number is converted to an id within this model
	 * before opening the report; the consolidation scheme comes from the entity member's
	 * "cslscheme.id" property.
	 */
	public void showForm(JSONObject json,Map<String,String>dimMembers){
		ReportShowParameter param = new ReportShowParameter();
		param.setStatus(OperationStatus.ADDNEW);
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		param.setCaption(ResManager
				.loadKDString("执行详情", "DISchemeDataCollectListPlugin_39",
						"fi-bcm-formplugin", new Object[0]));
		param.setFormId("di_executdetailreport");
		param.setCustomParam("modelId", modelId);
		param.setCustomParam("scenarioId", getMemberId("Scenario",dimMembers.get("Scenario")));
		param.setCustomParam("yearId", getMemberId("Year",dimMembers.get("Year")));
		param.setCustomParam("yearNumber", dimMembers.get("Year"));
		param.setCustomParam("periodId", getMemberId("Period",dimMembers.get("Period")));
		param.setCustomParam("periodNumber", dimMembers.get("Period"));
		param.setCustomParam("currencyId", json.getLong("currency"));
		param.setCustomParam("schemeId", json.getLong("scheme"));
		long orgId = getMemberId("Entity",dimMembers.get("Entity"));
		param.setCustomParam("orgId", orgId);
		long cslScheme = (Long) MemberReader.findEntityMemberById(modelId, orgId).getProperty("cslscheme.id");
		param.setCustomParam("cslschemeId", cslScheme);
		param.setCustomParam("executeId", json.getLong("executeId"));
		param.setCustomParam("linkId", json.getLong("id"));
		view.showForm(param);
	}

	/**
	 * Looks up the model number from the id on every call, then finds the member by dimension
	 * number and member number.
	 */
	private long getMemberId(String dimNum,String memberNum){
		String modelNum = MemberReader.findModelNumberById(modelId);
		return MemberReader.findMemberByNumber(modelNum, dimNum, memberNum).getId();
	}
}
