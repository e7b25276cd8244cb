package kd.fi.bcm.formplugin.disclosure.calculate.reportSection;

public class ReportSectionExportService {

}
