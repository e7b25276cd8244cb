package kd.fi.bcm.formplugin.excel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Routes a web-API request of the Office client to the WordService method named by "method",
 * converting "param" to that method's parameter type. Exceptions thrown by the method reach the
 * caller as they are.
 */
public class ExcelDispatcher {

    /**
     * Created eagerly. The method table is filled only in the constructor and only read
     * afterwards.
     */
    private static final ExcelDispatcher INSTANCE = new ExcelDispatcher();

    private final WordService service = new WordService();
    private final Map<String, Method> methods = new HashMap<>(128);

    private ExcelDispatcher() {
        // getMethods includes inherited public methods. Keeping only those declared by WordService
        // keeps Object's methods out of reach. Among overloads sharing a name, the last one seen
        // is kept.
        for (Method method : WordService.class.getMethods()) {
            if (method.getDeclaringClass() == WordService.class) {
                methods.put(method.getName(), method);
            }
        }
    }

    public static ExcelDispatcher getInstance() {
        return INSTANCE;
    }

    public Object invoke(Map<String, Object> params) throws Exception {
        String name = (String) params.get("method");
        Method method = methods.get(name);
        if (method == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("不支持的方法：%s。", "ExcelDispatcher_0", "fi-bcm-formplugin", new Object[0]), name));
        }
        // Only a one-parameter method receives "param". A no-parameter method ignores it.
        Object[] args = new Object[method.getParameterCount()];
        if (args.length == 1) {
            args[0] = convert(params.get("param"), method.getGenericParameterTypes()[0]);
        }
        try {
            return method.invoke(service, args);
        } catch (InvocationTargetException e) {
            // Unwraps the method's own exception so the caller sees it rather than the reflection
            // wrapper. A non-Exception cause, such as an Error, becomes a KDBizException carrying
            // its text.
            Throwable cause = e.getCause();
            throw cause instanceof Exception ? (Exception) cause : new KDBizException(String.valueOf(cause));
        }
    }

    private Object convert(Object param, Type type) {
        // JSON object text is parsed into a map unless the target is String. For example,
        // "{\"modelId\":1}" sent for a Map parameter arrives as a map.
        if (param instanceof String && !String.class.equals(type) && ((String) param).trim().startsWith("{")) {
            param = JSON.parseObject((String) param);
        }
        if (TypeUtils.getClass(type).isInstance(param)) {
            // the client's map goes on as sent: a conversion would turn its empty texts into nulls
            return param;
        }
        // A missing value for a primitive parameter becomes 0 before the cast, so the call does
        // not fail on null.
        if (param == null && type instanceof Class && ((Class<?>) type).isPrimitive()) {
            param = 0;
        }
        return TypeUtils.cast(param, type, ParserConfig.getGlobalInstance());
    }
}
