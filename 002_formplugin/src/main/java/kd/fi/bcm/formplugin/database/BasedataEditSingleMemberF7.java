package kd.fi.bcm.formplugin.database;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * A member lookup of one dimension opened from code rather than from a field: click() lets the
 * listeners filter it (the event's property is named by the callback id) and opens the member
 * list; the chosen member returns through the callback class's closedCallBack.
 */
public class BasedataEditSingleMemberF7 {

    private final IFormView view;
    private final String memberEntity;
    private final String callBackId;
    private final QFilter filter;
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>(2);
    private String callBackClassName;
    /**
     * The list shows the member name unless setDisplayProp changes it.
     */
    private String displayProp = "name";

    public BasedataEditSingleMemberF7(IFormView view, String memberEntity, String callBackId, QFilter filter) {
        this.view = view;
        this.memberEntity = memberEntity;
        this.callBackId = callBackId;
        this.filter = filter;
    }

    public void setCallBackClassName(String callBackClassName) {
        this.callBackClassName = callBackClassName;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    public void click() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setCustomParam("billFormId", memberEntity);
        parameter.setCustomParam("displayProp", displayProp);
        // filter must not be null: its text reaches the list form as the custom param "filter".
        parameter.setCustomParam("filter", filter.toString());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The event's property is a basedata property named by callBackId, so listeners can tell
        // lookups apart by name. They may change the parameter before it opens.
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, new DynamicProperty(callBackId, "basedata", null, memberEntity), parameter);
        listeners.forEach(listener -> listener.beforeF7Select(evt));
        // The close callback is set after the listeners run, so they cannot replace it. Set
        // callBackClassName before click().
        parameter.setCloseCallBack(new CloseCallBack(callBackClassName, callBackId));
        view.showForm(parameter);
    }
}
