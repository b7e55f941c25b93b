/*
 * Decides which goods can still be bought again, judged by the server's current goods detail.
 * validate creates two empty lists and a Handler on the calling thread. A worker loop then
 * requests GoodsDetail for each goods in order and sorts it into one of the lists, with inStock
 * deciding the stock part. After the loop, one message carries the outcome to the Handler, which
 * passes both lists to the callback, so the lists are read only after the worker has stopped
 * filling them.
 */
package cc.dorledex.major.ui.shop;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cc.dorledex.major.R;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.ServicePath;
import cc.dorledex.major.common.util.ThreadUtil;
import cc.dorledex.major.common.util.TimeUtils;
import cc.dorledex.major.entity.Goods;
import cc.dorledex.major.entity.ServiceDataGoods;
import cc.dorledex.major.entity.Sku;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 再次购买前校验商品是否仍可购买：商品仍在售且有库存
 */
public class GoodsValidator {

    private static final String TAG = GoodsValidator.class.getSimpleName();

    /**
     * state 1: every goods was checked, the lists hold the valid and invalid goods;
     * state 0: the check failed, msg is the text to show.
     */
    public interface ValidateCallback {
        void onValidated(int state, String msg, List<Goods> validGoods, List<Goods> invalidGoods);
    }

    /**
     * Checks each goods against the server's goods detail on a worker thread. The callback runs
     * on the thread that called validate, which must have a looper (the main thread).
     */
    public void validate(final Context context, final List<Goods> goodsList, final ValidateCallback callback) {
        final List<Goods> validGoods = new ArrayList<>();
        final List<Goods> invalidGoods = new ArrayList<>();
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (callback != null) {
                    callback.onValidated(msg.what, (String) msg.obj, validGoods, invalidGoods);
                }
                return true;
            }
        });
        // The Runnable keeps only the application context, not the Context passed in.
        final Context appContext = context.getApplicationContext();
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                // The message starts as success; only a null response changes it to 0.
                msg.what = 1;
                ServerApi serverApi = new ServerApi();
                for (Goods goods : goodsList) {
                    Map<String, Object> params = new HashMap<>(2);
                    params.put("goodsId", goods.getGoodsId());
                    params.put("time", TimeUtils.formatCurrentTimestamp());
                    ServiceDataGoods data = serverApi.requestAs(appContext, ServicePath.UrlTypeEnum.GoodsDetail,
                            params, ServiceDataGoods.class);
                    // A null response stops the loop at once. Goods after it land in neither list,
                    // and the callback gets state 0 with the lists as far as they got.
                    if (data == null) {
                        msg.what = 0;
                        msg.obj = appContext.getString(R.string.common_bad_net);
                        break;
                    }
                    // Valid needs status 1 and at least one SKU in stock. Any other status, or no
                    // stock, counts as invalid rather than as a failure.
                    if (data.getStatus() == 1 && inStock(data.getFields())) {
                        validGoods.add(goods);
                    } else {
                        invalidGoods.add(goods);
                    }
                }
                Logger.logError(TAG, "valid:" + validGoods.size() + ",invalid:" + invalidGoods.size());
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Returns true at the first SKU with inventory above zero; for inventories 0, 0, 3 that is the
     * third. Null goods, a null SKU list or every SKU at 0 give false.
     */
    private boolean inStock(Goods goods) {
        if (goods != null && goods.getSkues() != null) {
            for (Sku sku : goods.getSkues()) {
                if (sku.getInventory() > 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
