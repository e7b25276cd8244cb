/*
 * Carries one serializable push message: a list of command tags, a concurrent property map, a
 * consumer, a message type and the page id of a main view. The sender fills it in, and
 * BcmWebSocketManger.sendMsg stamps the identify type and sends the toByteSerialized text. The
 * receiving side rebuilds it with deSerializedBytes, which yields null on any failure. The view is
 * kept only as a page id and looked up again in the current session when read.
 */
package kd.fi.bcm.business.websocket;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * BCM指令
 */
public class BcmWebSocketCommand implements Serializable {

    private String pkId;
    /**
     * Defaults to CONSOLE_SIGN, but the one-argument constructor can overwrite it with null, which
     * getWsMsgType turns back into CONSOLE_SIGN on first read.
     */
    private String wsMsgType = BcmWebSocketManger.CONSOLE_SIGN;
    private String identifyType;
    private String wsMainPageId;

    public BcmWebSocketCommand(String wsMsgType) {
        this.wsMsgType = wsMsgType;
    }

    public BcmWebSocketCommand(){

    }
    //推送消费者
    private final WebSocketConsumer consumer = new WebSocketConsumer();
    //指令列表
    private final List<Object> commandList = new CopyOnWriteArrayList<>();
    //命令属性
    private final Map<String,Object> properities = new ConcurrentHashMap<>();

    public void addCommandTag(Object commandTag){
        commandList.add(commandTag);
    }

    /**
     * Looks up the stored page id in the current session, the same lookup as getWsView, so it only
     * finds a view after setWsView has been called.
     */
    public IFormView getMainView() {
      return SessionManager.getCurrent().getView(wsMainPageId);
    }

    public WebSocketConsumer getConsumer() {
        return consumer;
    }

    public String getWsMsgType() {
        if(wsMsgType == null){
            wsMsgType = BcmWebSocketManger.CONSOLE_SIGN;
        }
        return wsMsgType;
    }

    /**
     * 推送类型 + account + tenantId + userId + userSpceKey
     */
    public void setIdentifyType(String identifyType){
        this.identifyType = identifyType;
    }

    public String getIdentifyType(){
        return this.identifyType;
    }

    /**
     * The id is generated on first read and kept afterwards, so repeated calls on the same object
     * return the same id.
     */
    public String getPkId() {
        if(pkId == null){
            this.pkId = GlobalIdUtil.genStringId();
        }
        return pkId;
    }

    /**
     * Returns the live map, not a copy. Because it is a ConcurrentHashMap, a null key or value
     * passed to setProperity throws NullPointerException.
     */
    public Map<String,Object> properities() {
        return properities;
    }
    public void setProperity(String key,Object val){
         properities.put(key,val);
    }

    public IFormView getWsView() {
        return SessionManager.getCurrent().getView(wsMainPageId);
    }

    public void setWsView(IFormView wsView) {
        // Only the page id is stored, so the view itself is never serialized. wsView must not be
        // null.
        this.wsMainPageId = wsView.getPageId();
    }

    public List<Object> getCommandList() {
        return commandList;
    }

    public String toByteSerialized(){
        return ObjectSerialUtil.toByteSerialized(this);
    }

    /**
     *  当定义的序列化类有修改，或者消费者的序列化类有变化时，返回null 做下兼任
     */
    public static BcmWebSocketCommand deSerializedBytes(String json) {
        // Any Throwable, such as a class mismatch between sender and receiver, results in null, so
        // callers must check for null.
        try{
            return (BcmWebSocketCommand)ObjectSerialUtil.deSerializedBytes(json);
        }catch(Throwable throwable){
            return null;
        }
    }

}
