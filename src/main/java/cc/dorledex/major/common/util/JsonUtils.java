/*
 * Wraps Gson to turn objects into JSON text and back, with a few map and list conversions. Most
 * methods build a fresh Gson per call, some after registering a custom deserializer or an
 * exclusion rule, so calls share no state beyond the log tag. The fromJson* methods and jsonToList
 * catch parse errors and return null, while toJson, jsonToMap and its two siblings let Gson
 * exceptions reach the caller. mapToJsonString uses org.json's JSONObject instead of Gson.
 */
package cc.dorledex.major.common.util;

import android.text.TextUtils;

import cc.dorledex.major.entity.PayData;
import cc.dorledex.major.entity.Promotion;
import cc.dorledex.major.entity.PropertyValue;
import cc.dorledex.major.ui.deserializer.PayDataDeserializer;
import cc.dorledex.major.ui.deserializer.PropertyValueDeserializer;
import cc.dorledex.major.ui.shop.PromotionAdapter;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * json工具类
 */
public class JsonUtils {

    //该类的Log标记
    private static final String logTag = JsonUtils.class.getSimpleName();


    /**
     * 将对象转成JSON 忽略包含id的字段
     * @param object 对象
     * @return json
     */
    public static String toJsonWithoutIdFields(Object object) {
        // The test is a case-sensitive substring match on the field name. "width" and "video"
        // contain "id" and are dropped, while "userId" contains "Id" rather than "id" and is kept.
        Gson gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
            public boolean shouldSkipField(FieldAttributes f) {
                return (f.getName().contains("id"));
            }

            // Any class whose fully qualified name contains this fixed text is skipped entirely,
            // along with every field of that type.
            public boolean shouldSkipClass(Class<?> clazz) {
                return (clazz.getName().contains("BeanMMMM"));
            }
        }).create();

        return gson.toJson(object);
    }






    /**
     * json对象转成json字符传
     * @param object
     * @return
     */
    public static String toJson(Object object){
        Gson gson = new Gson();
        return gson.toJson(object);
    }







    /**
     * json字符传转成对象
     * @param jsonStr json字符串
     * @param c 参数类型
     * @return 对象
     */
    public static <T> T fromJsonSafe(String jsonStr, Class<T> c) {
        // Null or empty text, or a null class, skips parsing and returns null. Malformed JSON is
        // caught and also yields null, so callers cannot tell the two cases apart.
        T obj = null;

        if (!TextUtils.isEmpty(jsonStr) && null != c) {
            try {
                Gson gson = new Gson();
                obj = gson.fromJson(jsonStr, c);
            } catch (Exception e) {
                Logger.logError(logTag, "转换错误：" + e.getMessage());
                e.printStackTrace();
            }
        }

        return obj;
    }




    /**
     *  将map转成json
     * @param map map对象
     * @return 包含json的字符串
     */
    public static String mapToJsonString (Map map){
        // The result is also passed to Logger.logError, which prints nothing while
        // Logger.debugEnabled is false.
        String mapJsonStr = new JSONObject(map).toString();
        Logger.logError("InvpnJsonUtils","=============="+mapJsonStr);
        return mapJsonStr;
    }



    /**
     * json 转 map
     * @param strJson 包含json的字符串
     * @return 解析结果
     */
    public static Map<String,Object> jsonToMap(String strJson){
        // Asking Gson for a raw HashMap lets it choose value types itself. JSON numbers come back
        // as Double, so {"n":1} maps n to 1.0, and nested objects become maps.
        Gson gson = new Gson();
        return gson.fromJson(strJson,HashMap.class);
    }

    /**
     * The String value type is not checked at runtime; values keep the types Gson picks. Only JSON
     * whose values are all strings yields a map that can safely be read as String throughout.
     */
    public static Map<String,String> jsonToStringMap(String strJson){
        Gson gson = new Gson();
        return gson.fromJson(strJson,HashMap.class);
    }

    /**
     * T is never passed to Gson, so, as in jsonToMap, each value has whatever type Gson chose for
     * it.
     */
    public static <T> Map<String,T> jsonToGenericMap(String strJson){
        Gson gson = new Gson();
        return gson.fromJson(strJson,HashMap.class);
    }



    /**
     * 将Json数组解析成相应的映射对象列表
     * @param jsonData
     * @param cls
     * @param <T>
     * @return
     */
    public static <T> List<T> jsonToList(String jsonData, Class<T[]> cls){
        // cls is an array class such as Item[].class. The list from Arrays.asList is fixed-size
        // and backed by the array, so add or remove throws UnsupportedOperationException. Null
        // input makes Gson return null, which Arrays.asList rejects with an exception that is
        // caught, so that case also returns null.
        try {
            Gson gson = new Gson();
            T[] result = gson.fromJson(jsonData, cls);
            return Arrays.asList(result);
        } catch (Exception e){
            return null;
        }
    }



    public static <T> T fromJsonWithPropertyAdapter(String jsonStr, Class<T> c) {

        T obj = null;

        try {
            GsonBuilder builder = new GsonBuilder();
            // PropertyValue, wherever it appears inside c, is then built by
            // PropertyValueDeserializer while other types use Gson's defaults. Parse errors are
            // swallowed without any logging and leave null.
            builder.registerTypeAdapter(PropertyValue.class, new PropertyValueDeserializer());
            Gson gson = builder.create();
            obj = gson.fromJson(jsonStr, c);
        }
        catch (Exception e){
        }

        return obj;
    }


    public static <T> T fromJsonWithPayDataAdapter(String jsonStr, Class<T> c) {
        T obj = null;

        try {
            GsonBuilder builder = new GsonBuilder();
            // Same shape as the PropertyValue variant, with PayDataDeserializer handling PayData;
            // failures print a stack trace and return null.
            builder.registerTypeAdapter(PayData.class, new PayDataDeserializer());
            Gson gson = builder.create();
            obj = gson.fromJson(jsonStr, c);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return obj;
    }



    public static <T> T fromJsonWithPromotionAdapter(String jsonStr, Class<T> c) {
        T obj = null;

        try {
            GsonBuilder builder = new GsonBuilder();
            // PromotionAdapter is registered for Promotion the same way; failures are printed,
            // logged and return null.
            builder.registerTypeAdapter(Promotion.class, new PromotionAdapter());
            Gson gson = builder.create();
            obj = gson.fromJson(jsonStr, c);
        }
        catch (Exception e){
            e.printStackTrace();
            Logger.logError(logTag, "JsonToObjForSpecifiedParams解析错误：" + e.getMessage());
        }

        return obj;
    }




    /**
     * 将map转成json
     * @param map map对象
     * @return 包含json的字符串
     */
    public static String mapToJsonComplexKeys (Map map){
        // With complex key serialization enabled, a map whose keys serialize as JSON objects or
        // arrays is written as an array of [key, value] pairs. With plain String keys the output
        // stays an ordinary object.
        Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
        String mapJsonStr = gson.toJson(map);
        Logger.logError("InvpnJsonUtils","=============="+mapJsonStr);
        return mapJsonStr;
    }
}
