/*
 * Static helpers for goods properties and discounts. toDiscountWay maps the page's discount choice
 * to the reported code, and parsePropIds and formatGoodsProperties turn SKU data into ids and
 * display text. loadVipCategory resolves the root category of Constants.vipBrandName, requests its
 * children and takes the first. It caches that id in UserSession and saves the category as JSON in
 * preferences, so later calls need no network.
 */
package cc.dorledex.major.common.util;

import android.content.Context;
import android.text.TextUtils;

import cc.dorledex.major.R;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.entity.Category;
import cc.dorledex.major.entity.Fields;
import cc.dorledex.major.entity.Property;
import cc.dorledex.major.entity.RepMsg;
import cc.dorledex.major.entity.ServiceData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品属性、优惠方式的格式化，以及会员商品分类的查询
 */
public class PropertyFormatter {

    private static final String TAG = PropertyFormatter.class.getSimpleName();

    /**
     * 统一优惠方式编码：页面上 0 促销、1 代金券，其他（不使用优惠、无可用优惠）都是 0；
     * 上报为 促销 2、代金券 1、无优惠 0
     */
    public static int toDiscountWay(int discountWay) {
        // For example, a page value of 0 reports 2, and a page value of 5 reports 0.
        if (discountWay == 0) {
            return 2;
        } else if (discountWay == 1) {
            return 1;
        }
        return 0;
    }

    /**
     * Sku.propIds（逗号分隔）解析为属性ID集合；null 得到空集合
     */
    public static List<Long> parsePropIds(String propIds) {
        List<Long> ids = new ArrayList<>();
        if (!TextUtils.isEmpty(propIds)) {
            for (String id : propIds.split(",")) {
                // Blank pieces are skipped, so "3, 7,,9" gives [3, 7, 9]; a non-numeric piece
                // throws NumberFormatException.
                if (id.trim().length() > 0) {
                    ids.add(Long.valueOf(id.trim()));
                }
            }
        }
        return ids;
    }

    /**
     * 商品规格的显示文字：选择类属性的显示值，以空格分隔，例如 "Red L"。
     * Input properties are left out, their values show in the order's property rows.
     */
    public static String formatGoodsProperties(List<Property> properties) {
        StringBuilder sb = new StringBuilder();
        if (properties != null) {
            for (Property property : properties) {
                // Null entries are skipped, as are properties without a show value and input-type
                // properties by either type field, compared ignoring case.
                if (property == null || "INPUT".equalsIgnoreCase(property.getType())
                        || "INPUT".equalsIgnoreCase(property.getPropertyType())
                        || TextUtils.isEmpty(property.getShowValue())) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(property.getShowValue());
            }
        }
        return sb.toString();
    }

    /**
     * 查询会员商品分类ID（"MetroVIP"下的第一个分类）并缓存在UserSession.retryTime，
     * 分类信息保存在 vip_goods_category_info。Blocks on the network: call it off the main thread.
     * State 1 carries the id in longA; any other state carries the text to show in strA.
     */
    public static RepMsg loadVipCategory(Context context) {
        RepMsg result = new RepMsg();
        long cached = UserSession.getInstance().getRetryTime();
        // Any positive cached id returns state 1 at once without network. Only success stores the
        // id, so after a failure the next call tries again.
        if (cached > 0) {
            result.setState(1);
            result.setLongA(cached);
            return result;
        }
        ServerApi serverApi = new ServerApi();
        RepMsg root = serverApi.resolveRootCategory(context, Constants.vipBrandName);
        Logger.logError(TAG, "rootCategory:" + root);
        if (root.getState() != 1) {
            result.setState(root.getState());
            // State 4097 from the root lookup is shown as the bad-network text; other failures
            // keep the root lookup's own message.
            result.setStrA(root.getState() == 4097 ? context.getString(R.string.common_bad_net) : root.getStrA());
            return result;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("page", 1);
        // Only the first page of ten children is requested, which is enough because only the first
        // child is used.
        params.put("pageSize", 10);
        params.put("parentCategoryId", root.getLongA());
        params.put("time", TimeUtils.formatCurrentTimestamp());
        params.put("lang", Utils.getLanguageCode(context));
        ServiceData serviceData = serverApi.requestService(context, ServicePath.UrlTypeEnum.CategoryList, params);
        // No response is reported as state 4097 with the bad-network text, the same as a root
        // lookup without response.
        if (serviceData == null) {
            result.setState(4097);
            result.setStrA(context.getString(R.string.common_bad_net));
        } else if (serviceData.getStatus() != 1) {
            result.setState(serviceData.getStatus());
            result.setStrA(serviceData.getMsg());
        } else {
            Fields fields = serviceData.getFields();
            List<Category> categories = fields != null ? fields.getCategorys() : null;
            if (categories != null && categories.size() > 0) {
                //第一个分类即VIP分类
                Category vip = categories.get(0);
                // The preference is written before the id is cached, and both happen before state
                // 1 is returned.
                Utils.setStringPreference(context, Constants.vipGoodsCategoryInfoKey, JsonUtils.toJson(vip));
                UserSession.getInstance().setRetryTime(vip.getCategoryId());
                result.setState(1);
                result.setLongA(vip.getCategoryId());
            } else {
                // A successful response without any child category gives state 4098 with the
                // bad-server text.
                result.setState(4098);
                result.setStrA(context.getString(R.string.common_bad_server));
            }
        }
        return result;
    }
}
