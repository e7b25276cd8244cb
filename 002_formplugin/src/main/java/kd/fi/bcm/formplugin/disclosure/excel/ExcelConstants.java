/*
 * Holds Excel layout constants and an enum of cell number-format strings, each paired with a
 * multilingual resource key. getName returns the text through that key.
 */
package kd.fi.bcm.formplugin.disclosure.excel;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public class ExcelConstants {
	public static final double TableRowHeightUnit = 20;
	public static final double TableCellWidthUnit = 28;

	//特殊格式单元格，不替换单元格格式
	public enum SpeacilCellFormat {

		Speacil01(new MultiLangEnumBridge("yyyy\"年\"m\"月\"d\"日\"", "SpeacilCellFormat_01","fi-bcm-formplugin")),
		Speacil02(new MultiLangEnumBridge("h\"时\"mm\"分\";@", "SpeacilCellFormat_02","fi-bcm-formplugin")),
		Speacil03(new MultiLangEnumBridge("[DBNum1][$-804]上午/下午h\"时\"mm\"分\";@", "SpeacilCellFormat_03","fi-bcm-formplugin")),
		Speacil04(new MultiLangEnumBridge("(([AP])[M/P]*)|(([上下])[午/下]*)", "SpeacilCellFormat_04","fi-bcm-formplugin")),
		;

		private MultiLangEnumBridge nameBridge;

		SpeacilCellFormat(MultiLangEnumBridge nameBridge) {
			this.nameBridge = nameBridge;
		}

		/**
		 * Each call goes through the bridge's loadKDString rather than returning a stored string.
		 */
		public String getName(){
			return  nameBridge.loadKDString();
		}
	}
}
