// Stand-in for the host platform's kd.bos.dataentity.serialization.SerializationUtils: JSON through fastjson.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<?> cls) {
        return (T) JSON.parseObject(json, cls);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<?> cls) {
        return (List<T>) JSON.parseArray(json, cls);
    }
}
