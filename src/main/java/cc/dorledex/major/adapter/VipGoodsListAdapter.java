/*
 * Supplies list rows for a list of Goods, showing an English-formatted name and a discount price
 * split at its decimal point into two text views. getView reuses the row a list passes back and
 * finds its views through the holder stored in the row's tag. splitPrice fills two builders that
 * getView then copies into the whole-part and fraction views.
 */
package cc.dorledex.major.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cc.dorledex.major.R;
import cc.dorledex.major.entity.Goods;

import java.util.List;

public class VipGoodsListAdapter extends BaseAdapter {
    private String TAG = VipGoodsListAdapter.class.getSimpleName();
    private Context mContext;
    private List<Goods> mDatas;
    
    public VipGoodsListAdapter(Context context, List<Goods> datas) {
        this.mContext = context;
        this.mDatas = datas;
    }

    @Override
    public int getCount() {
        // The list is held by reference from the constructor; a null list shows no rows.
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public Goods getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       ListViewHolder viewHolder = null;
       // A new row is inflated and its holder stored as the tag; a recycled row already carries a
       // holder from an earlier call.
       if (convertView == null) {
           convertView = LayoutInflater.from(mContext).inflate(R.layout.item_vip_goods_list, parent, false);
           viewHolder = new ListViewHolder(convertView);
           convertView.setTag(viewHolder);
       } else {
           viewHolder = (ListViewHolder) convertView.getTag();
       }
       Goods goodsItem = getItem(position);
       //格式化商品名称
       String name = goodsItem.getName();
       // Each unit word in the name is replaced with a spaced English unit; "1天12小时" becomes "1
       // days 12 hours ".
       name = name.replace("天", " days ");
       name = name.replace("小时", " hours ");
       name = name.replace("分钟", " minutes ");
       viewHolder.nameView.setText(name);
       StringBuilder proBuilder = new StringBuilder();
       StringBuilder endBuilder = new StringBuilder();
       // Fresh builders per row, so text from the row's previous goods never carries over.
       splitPrice(goodsItem.getDiscountPrice(),proBuilder,endBuilder);
       viewHolder.priceProView.setText(proBuilder.toString());
       viewHolder.priceEndView.setText(endBuilder.toString());
        return convertView;
    }
    
    /**
     * Splits price after its first dot: "12.50" gives "12." and "50", "12" gives "12" and "", and
     * null leaves both builders empty.
     */
    private void splitPrice(String price,StringBuilder priceProBuilder,StringBuilder priceEndBuilder) {
        if (price != null) {
            if (price.contains(".")) {
                int dotIndex = price.indexOf(".");
                // The dot stays in the first part, so the two views read as one number side by
                // side.
                priceProBuilder.append(price.substring(0, dotIndex+1));
                priceEndBuilder.append(price.substring(dotIndex+1, price.length()));
            } else {
                priceProBuilder.append(price);
            }
        }
    }
    
    private class ListViewHolder {
        private TextView nameView;
        private TextView priceProView;
        private TextView priceEndView;
        
        public ListViewHolder(View itemView) {
            nameView = itemView.findViewById(R.id.id_vip_goods_name);
            priceProView = itemView.findViewById(R.id.id_goods_price_pro);
            priceEndView = itemView.findViewById(R.id.id_goods_price_end);
        }
    }
}
