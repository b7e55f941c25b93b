/*
 * Parses query parameters out of a deep link into a map, and joins property ids into the comma
 * form used by Sku.propIds.
 */
package cc.dorledex.major.common.util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 跳转地址参数的解析与属性ID的拼接
 */
public class ParamParser {

    /**
     * 解析跳转地址中"?"之后的参数，例如 speedin://goodsdetail?goodsid=12&from=push
     * 得到 {goodsid=12, from=push}。Keys keep their case; a link without "?" gives an empty map.
     */
    public static Map<String, String> parse(String url) {
        Map<String, String> params = new HashMap<>();
        if (TextUtils.isEmpty(url)) {
            return params;
        }
        int index = url.indexOf('?');
        if (index < 0) {
            return params;
        }
        // Everything after the first "?" is split on "&", and values are not URL-decoded.
        for (String pair : url.substring(index + 1).split("&")) {
            int i = pair.indexOf('=');
            // A pair without "=", or with an empty key such as "=1", is skipped. The value keeps
            // any later "=", so "a=b=c" gives a → "b=c", and a repeated key keeps its last value.
            if (i > 0) {
                params.put(pair.substring(0, i).trim(), pair.substring(i + 1).trim());
            }
        }
        return params;
    }

    /**
     * 属性ID以逗号拼接，与Sku.propIds的格式一致：[3, 7] 得到 "3,7"
     */
    public static String joinIds(List<Long> ids) {
        StringBuilder sb = new StringBuilder();
        // A null or empty list gives "".
        if (ids != null) {
            for (Long id : ids) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(id);
            }
        }
        return sb.toString();
    }
}
