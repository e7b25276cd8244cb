/*
 * List page plugin that keeps its bill list sorted by number. After the page's new data is
 * created, and whenever the toolbar refresh button is clicked, the list is re-sorted, reloaded and
 * its selection cleared. The toolbar listener registered in registerListener routes that click to
 * itemClick.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.fi.bcm.formplugin.AbstractBaseDMListPlugin;

public class ISNgModelListPlugin  extends AbstractBaseDMListPlugin {

    private static final String ctl_billlist = "billlistap";
    private static final String ctl_filter = "filtercontainerap";
    private static final String ctl_toolbar = "toolbarap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(ctl_toolbar);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.refreshBillList();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

    }

    @Override
    public void setFilter(SetFilterEvent e) {

    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only btn_refresh is handled; other keys do nothing beyond super.itemClick, which runs
        // first.
        switch (key) {
            case "btn_refresh":// 刷新
                this.refreshBillList();
                break;

        }
    }

    private void refreshBillList() {
        BillList billList = (BillList) this.getControl(ctl_billlist);
        billList.setOrderBy("number");
        billList.refresh();
        // Selection is cleared after the reload, so rows selected before the refresh do not stay
        // selected.
        billList.clearSelection();
    }
}
