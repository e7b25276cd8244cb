/*
 * Holds the outcome of one imported row. It is filled through setters, and apart from isSucess its
 * values are read back only as a whole map.
 */
package kd.fi.bcm.formplugin.impexport;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Outcome of one imported row: its index, whether it went in, the message and the saved id.
 */
public class BillResult {

    private int index;
    private boolean sucess;
    private String message;
    private long id;
    private JSONObject data;

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isSucess() {
        return sucess;
    }

    public void setSucess(boolean sucess) {
        this.sucess = sucess;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    /**
     * Builds the map under fixed keys. The flag goes out under "success", so map readers use that
     * key. An id that was never set shows as 0.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>(8);
        map.put("index", index);
        map.put("success", sucess);
        map.put("message", message);
        map.put("id", id);
        map.put("data", data);
        return map;
    }
}
