/*
 * Keeps a registry of identify strings in a shared distributed cache and stores expiring key/value
 * parameters in the same cache. It also pushes BcmWebSocketCommand objects through the message
 * sender. Register and unregister both take a distributed lock on the registry key so their list
 * edits don't interleave. If the lock isn't obtained within the tryLock timeout, the call does
 * nothing and logs nothing. Identify strings use the format from buildWSIdentifytype, and sendMsg
 * addresses each message with it. createForWS builds a request context from a stored session and
 * binds it to the calling thread.
 */
package kd.fi.bcm.business.websocket;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.dlock.DLock;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.session.SessionDAOFactory;
import kd.bos.trace.util.TraceIdUtil;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * WebSocket 注册列表、共享参数与消息推送管理
 */
public class BcmWebSocketManger {

  private static final Log logger = LogFactory.getLog(BcmWebSocketManger.class);

  public static final String CONSOLE_SIGN = "CONSOLE";


  private static final String GLOBALPARAM_SIGN = "gp";

  public static final String REGISTRYLIST_SIGN = "ws_refisterList";
  //默认的缓存时间（秒）
  private static final int DEFAULT_CACHE_TIME = 86400;
  /**
   * 共享分布式缓存
   */
  private final static DistributeSessionlessCache sharedBufferCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(BcmWebSocketManger.class.getName());

  public static void registerWebSocket(String identifyType) {
    try (DLock dl = DLock.create(REGISTRYLIST_SIGN)) {
      if (dl.tryLock(1000)) {
        try {
          // No duplicate check is made, so registering the same type twice stores two entries.
          // Cache errors are logged and swallowed.
          sharedBufferCache.addList(REGISTRYLIST_SIGN, new String[]{identifyType}, DEFAULT_CACHE_TIME, TimeUnit.SECONDS);
        } catch (Throwable t) {
          logger.error(t);
        } finally {
          dl.unlock();
        }
      }
    }
  }

  /**
   * 从注册列表中删除第一个匹配的标识
   */
  public static void unRegisterWebSocket(String identifyType) {
    try (DLock dl = DLock.create(REGISTRYLIST_SIGN)) {
      if (dl.tryLock(1000)) {
        try {
          // Finds the first matching index and then removes by that index. Holding the same lock
          // as registerWebSocket keeps the index valid between the read and the removal. If an
          // entry is duplicated, each call removes only one copy.
          int deleteIndex = -1;
          String[] refisterList = BcmWebSocketManger.getRefisterList();
          for (int i = 0; i < refisterList.length; i++) {
            if (StringUtils.equals(identifyType, refisterList[i])) {
              deleteIndex = i;
              break;
            }
          }
          if (deleteIndex >= 0) {
            sharedBufferCache.removeListObject(REGISTRYLIST_SIGN, deleteIndex);
          }
        } catch (Throwable t) {
          logger.error(t);
        } finally {
          dl.unlock();
        }
      }
    }
  }

  public static String[] getRefisterList() {
    return sharedBufferCache.getList(REGISTRYLIST_SIGN);
  }


  public static boolean isWSAlive(String identifyType) {
    // A null or empty identify is never alive.
    if(StringUtils.isEmpty(identifyType)){
      return false;
    }
    //当定义了websock的订阅列表后 再去判断订阅列表中是否存在
    String config = System.getProperty("websocket.listener.config");
    // If the system property doesn't name BcmWebSocketPageHandler, every non-empty identify counts
    // as alive without checking the registry. The registry is only searched when the handler is
    // listed.
    boolean isRegListener = config != null && config.contains("kd.fi.bcm.business.websocket.BcmWebSocketPageHandler");
    return !isRegListener || (Arrays.stream(BcmWebSocketManger.getRefisterList()).anyMatch(p -> StringUtils.equals(p, identifyType)));
  }

  public static void setGlobalParam(String key, String value, int expiretime) {
    setParam(GLOBALPARAM_SIGN, key, value, expiretime);
  }

  public static String getGlobalParam(String key) {
    return getParam(GLOBALPARAM_SIGN, key);
  }

  /**
   * Keys are namespaced as area plus "." plus key, so the global key "x" is stored as "gp.x".
   * expiretime is in seconds.
   */
  public static void setParam(String areaSign, String key, String value, int expiretime) {
    sharedBufferCache.put(areaSign + "." + key, value, expiretime, TimeUnit.SECONDS);
  }

  public static String getParam(String areaSign, String key) {
    return sharedBufferCache.get(areaSign + "." + key);
  }

  public static String buildWSIdentifytype(String applymenu, String accountId, String tenantId, String userId, String userSpceKey) {
    // For example, ("CONSOLE", "a1", "t1", "u1", "k1") gives "CONSOLE_a1_t1_u1_k1"; a null part
    // appears as "null".
    return applymenu + "_" + accountId + "_" + tenantId + "_" + userId + "_" + userSpceKey;
  }

  public static void sendMsg(BcmWebSocketCommand bcmWebSocketOrder) {
    // Sends only to the user of the current request context.
    sendMsg(Collections.singletonList(RequestContext.getOrCreate().getUserId()), bcmWebSocketOrder);
  }

  public static void sendMsg(List<String> receiverList, BcmWebSocketCommand bcmWebSocketOrder) {
    try {
      // The same command object is reused for each receiver. Its receiver and identify type are
      // overwritten before each serialization, so each message carries its own receiver. After the
      // loop, the object holds the last receiver's values.
      for (String receiver : receiverList) {
        bcmWebSocketOrder.getConsumer().setReceiver(receiver);
        String identifyType = buildWSIdentifytype(bcmWebSocketOrder.getWsMsgType(), bcmWebSocketOrder.getConsumer().getAccountId(),
                bcmWebSocketOrder.getConsumer().getTenantId(),
                bcmWebSocketOrder.getConsumer().getReceiver(),
                bcmWebSocketOrder.getConsumer().getUserSpceKey());
        bcmWebSocketOrder.setIdentifyType(identifyType);
        MsgSendFactory.getSender().send(identifyType, bcmWebSocketOrder.toByteSerialized());
      }
    } catch (Throwable t) {
      // The error is logged and rethrown, so receivers after the failing one get nothing.
      logger.error(t);
      throw t;
    }
  }

  /**
   * 根据会话ID创建并绑定 WebSocket 请求上下文
   */
  public static void createForWS(String sessionId) {
    // Session attributes are read first; any attribute the session lacks ends up as null in the
    // new context.
    Map<String, String> sessionInfo = getSessionInfoBySessionId(sessionId);
    RequestContext rc = RequestContext.create(true);
    rc.setUserAgent("WS");
    rc.setClient("WS");
    rc.setTraceId(TraceIdUtil.createTraceIdString());
    rc.setTenantId(sessionInfo.get("tenantId"));
    rc.setAccountId(sessionInfo.get("accountId"));
    rc.setUserId(sessionInfo.get("userId"));
    rc.setLang(Lang.defaultLang());
    rc.setGlobalSessionId(sessionId);
    // Binding happens only after every field is set, so the calling thread never sees a
    // half-filled context.
    RequestContextThreadBinder.bind(rc);
  }

  public static Map<String, String> getSessionInfoBySessionId(String globalSessionId) {
    return SessionDAOFactory.getSessionDAO(globalSessionId)
            .getAttributesAsMap(new String[]{"tenantId", "userId", "userName", "userOpenId", "orgId", "accountId"});
  }

}
