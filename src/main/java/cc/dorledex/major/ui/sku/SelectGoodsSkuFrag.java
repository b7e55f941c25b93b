/*
 * Shows a bottom dialog where the user picks one value in each property group and a count for a
 * goods item. newInstance packs the starting count, SKU, properties, SKUs and image into the
 * arguments, and onCreate reads them back. onCreateView builds one row per group and draws the
 * state once without notifying anyone. After that, every row check and every minus or plus tap
 * runs refresh, which rebuilds chosenIds and chosenNames from the rows, matches them to a SKU,
 * clamps count and reports to the listener. Confirm hands the result over only when a SKU is
 * matched and has stock.
 */
package cc.dorledex.major.ui.sku;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import cc.dorledex.major.R;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.PropertyFormatter;
import cc.dorledex.major.common.util.ToastUtil;
import cc.dorledex.major.entity.Property;
import cc.dorledex.major.entity.Sku;
import cc.dorledex.major.view.PropertyRadio;
import cc.dorledex.major.view.SingleSelectProperty;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择商品规格和数量的弹窗。Each property group (properties sharing a name whose ids occur in a
 * SKU) is one SingleSelectProperty row; a choice in every row picks the SKU whose propIds are
 * exactly the chosen ids. The count runs from 1 to the chosen SKU's inventory.
 */
public class SelectGoodsSkuFrag extends DialogFragment implements View.OnClickListener {

    private static final String TAG = SelectGoodsSkuFrag.class.getSimpleName();
    /**
     * Argument keys written by newInstance and read back by onCreate; the two must use the same
     * key for each value.
     */
    private static final String ARG_COUNT = "arg_count";
    private static final String ARG_SKU = "arg_sku";
    private static final String ARG_PROPERTIES = "arg_properties";
    private static final String ARG_SKUS = "arg_skus";
    private static final String ARG_IMAGE = "arg_image";

    /**
     * 规格选择的回调
     */
    public interface OnSkuSelectListener {
        /**
         * Called on every change of choice or count. skuId is 0 and sku null while the choice
         * matches no SKU; skuNames holds the chosen values in row order.
         */
        void onSkuChanged(int count, long skuId, List<Long> skuProps, Sku sku, String skuText, List<String> skuNames);

        /**
         * Called when the user confirms a SKU with stock; enough tells whether the inventory covers
         * the count.
         */
        void onSkuConfirmed(int count, long skuId, List<Long> skuProps, Sku sku, String skuText, boolean enough);
    }

    /**
     * May stay null; every call through it is guarded.
     */
    private OnSkuSelectListener listener;
    /**
     * Never below 1: onCreate raises it to 1, minus stops at 1, and refresh clamps it to the
     * inventory but not under 1.
     */
    private int count;
    /**
     * Starts as the SKU passed in and is used to check the first row values; refresh sets it to
     * null and then to the matched SKU, so afterwards it is null whenever the choice is incomplete
     * or matches nothing.
     */
    private Sku selectedSku;
    private List<Property> properties;
    private List<Sku> skus;
    private String imageUrl;
    /**
     * Kept in group order, so chosenIds and chosenNames follow the same row order.
     */
    private List<SingleSelectProperty> rows = new ArrayList<>();
    private List<Long> chosenIds = new ArrayList<>();
    private List<String> chosenNames = new ArrayList<>();
    private TextView priceView;
    private TextView inventoryView;
    private TextView selectedView;
    private TextView countView;

    /**
     * The lists are typed ArrayList because putSerializable needs a Serializable value; selected
     * may be null.
     */
    public static SelectGoodsSkuFrag newInstance(int count, Sku selected, ArrayList<Property> properties,
                                                 ArrayList<Sku> skus, String imageUrl) {
        Bundle args = new Bundle();
        args.putInt(ARG_COUNT, count);
        args.putSerializable(ARG_SKU, selected);
        args.putSerializable(ARG_PROPERTIES, properties);
        args.putSerializable(ARG_SKUS, skus);
        args.putString(ARG_IMAGE, imageUrl);
        SelectGoodsSkuFrag fragment = new SelectGoodsSkuFrag();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The listener is not kept in the arguments, so it must be set after newInstance.
     */
    public void setOnSkuSelectListener(OnSkuSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A missing count defaults to 1, and 0 or a negative count also becomes 1.
        count = Math.max(1, args.getInt(ARG_COUNT, 1));
        selectedSku = (Sku) args.getSerializable(ARG_SKU);
        // Unchecked casts; a missing list becomes an empty one below, so later loops need no null
        // checks.
        properties = (List<Property>) args.getSerializable(ARG_PROPERTIES);
        skus = (List<Sku>) args.getSerializable(ARG_SKUS);
        imageUrl = args.getString(ARG_IMAGE);
        if (properties == null) {
            properties = new ArrayList<>();
        }
        if (skus == null) {
            skus = new ArrayList<>();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Runs before DialogFragment puts this view into its dialog, which is when a window
        // feature may still be requested.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = inflater.inflate(R.layout.frag_select_sku, container, false);
        priceView = root.findViewById(R.id.id_tv_sku_price);
        inventoryView = root.findViewById(R.id.id_tv_sku_inventory);
        selectedView = root.findViewById(R.id.id_tv_sku_selected);
        countView = root.findViewById(R.id.id_tv_sku_count);
        root.findViewById(R.id.id_tv_sku_close).setOnClickListener(this);
        root.findViewById(R.id.id_tv_sku_minus).setOnClickListener(this);
        root.findViewById(R.id.id_tv_sku_plus).setOnClickListener(this);
        root.findViewById(R.id.id_tv_sku_confirm).setOnClickListener(this);
        Glide.with(this).load(imageUrl).into((ImageView) root.findViewById(R.id.id_iv_sku_goods));
        // Rows must exist before refresh, which reads their checked values.
        addPropertyRows((LinearLayout) root.findViewById(R.id.id_ll_sku_properties));
        // false draws the starting state without calling the listener; the passed SKU is matched
        // again only if every one of its ids got a row value checked.
        refresh(false);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The picker sits at the bottom of the screen, full width.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * One row per property name, in the order of the goods' properties, holding the values whose
     * ids some SKU uses. The current SKU's values are checked.
     */
    private void addPropertyRows(LinearLayout container) {
        // Every prop id used by any SKU; duplicates do no harm because the list is only searched
        // with contains.
        List<Long> skuPropIds = new ArrayList<>();
        for (Sku sku : skus) {
            skuPropIds.addAll(PropertyFormatter.parsePropIds(sku.getPropIds()));
        }
        // LinkedHashMap keeps groups in the order each name first appears in properties; a null
        // name joins the "" group.
        Map<String, List<Property>> groups = new LinkedHashMap<>();
        for (Property property : properties) {
            // Values no SKU uses get no radio. Example: red 1, blue 2, green 4, S 3 with SKUs
            // [1,3] and [2,3] gives the groups color [red, blue] and size [S]; green is dropped.
            if (property != null && skuPropIds.contains(property.getId())) {
                String name = property.getPropertyName() != null ? property.getPropertyName() : "";
                if (!groups.containsKey(name)) {
                    groups.put(name, new ArrayList<Property>());
                }
                groups.get(name).add(property);
            }
        }
        List<Long> preselected = selectedSku != null ? PropertyFormatter.parsePropIds(selectedSku.getPropIds())
                : new ArrayList<Long>();
        int index = 0;
        for (List<Property> group : groups.values()) {
            index++;
            SingleSelectProperty row = new SingleSelectProperty(getContext());
            // The second argument is true only for the last group.
            row.setData(group, index == groups.size());
            RadioGroup radioGroup = row.findViewById(R.id.id_property_radio_group);
            // Checks each radio whose property id belongs to the starting SKU; RadioGroup.check
            // clears the previous check, so one value stays per row. The checks are made before
            // the row's listener is attached.
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                View child = radioGroup.getChildAt(i);
                if (child instanceof PropertyRadio && preselected.contains(((PropertyRadio) child).getPropertyId())) {
                    radioGroup.check(child.getId());
                }
            }
            row.setCheckedListener(new SingleSelectProperty.OnSingleChecked() {
                @Override
                public void onChecked() {
                    // A check in any row redraws everything and tells the listener.
                    refresh(true);
                }
            });
            rows.add(row);
            container.addView(row);
        }
    }

    /**
     * Matches the chosen values to a SKU, keeps the count within its inventory and redraws the
     * price, stock and choice text; notify tells the listener.
     */
    private void refresh(boolean notify) {
        // Both lists are rebuilt from scratch on every call.
        chosenIds.clear();
        chosenNames.clear();
        boolean complete = true;
        for (SingleSelectProperty row : rows) {
            // A non-positive id counts as nothing checked in that row, which makes the choice
            // incomplete.
            long id = row.getCheckedPropertyId();
            if (id > 0) {
                chosenIds.add(id);
                // The trailing space separates values once getSkuText joins them.
                chosenNames.add(row.getCheckedContent() + " ");
            } else {
                complete = false;
            }
        }
        selectedSku = null;
        if (rows.isEmpty() && skus.size() == 1) {
            // Nothing to choose: the only SKU is the choice.
            selectedSku = skus.get(0);
        } else if (complete) {
            for (Sku sku : skus) {
                List<Long> ids = PropertyFormatter.parsePropIds(sku.getPropIds());
                // The SKU must have exactly the chosen ids, in any order: chosen [3,1] matches
                // [1,3] but not [1,3,5]. The first match wins.
                if (ids.size() == chosenIds.size() && ids.containsAll(chosenIds)) {
                    selectedSku = sku;
                    break;
                }
            }
        }
        if (selectedSku != null) {
            // Example: count 5 with inventory 3 becomes 3, and inventory 0 gives 1; a count within
            // the stock is left alone.
            if (count > selectedSku.getInventory()) {
                count = Math.max(1, selectedSku.getInventory());
            }
            priceView.setText(getString(R.string.common_currency).concat(" ").concat(String.valueOf(selectedSku.getDiscountPrice())));
            inventoryView.setText(getString(R.string.sku_inventory, selectedSku.getInventory()));
        } else {
            inventoryView.setText("");
        }
        String skuText = getSkuText();
        selectedView.setText(skuText.length() > 0 ? getString(R.string.goods_selected).concat(skuText)
                : getString(R.string.sku_please_choose));
        countView.setText(String.valueOf(count));
        Logger.logError(TAG, "sku:" + selectedSku + ",count:" + count);
        // Copies are passed, so later refreshes do not change the lists the listener holds.
        if (notify && listener != null) {
            listener.onSkuChanged(count, selectedSku != null ? selectedSku.getId() : 0, new ArrayList<>(chosenIds),
                    selectedSku, skuText, new ArrayList<>(chosenNames));
        }
    }

    /**
     * Joins the chosen values and trims the last space: "Red " + "L " gives "Red L"; it is empty
     * when nothing is chosen.
     */
    private String getSkuText() {
        StringBuilder sb = new StringBuilder();
        for (String name : chosenNames) {
            sb.append(name);
        }
        return sb.toString().trim();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.id_tv_sku_close) {
            dismiss();
        } else if (id == R.id.id_tv_sku_minus) {
            if (count > 1) {
                count--;
                refresh(true);
            }
        } else if (id == R.id.id_tv_sku_plus) {
            // Without a SKU the count has no upper bound here, and refresh clamps it once a SKU is
            // matched; with inventory 0 and count 1, plus does nothing.
            if (selectedSku == null || count < selectedSku.getInventory()) {
                count++;
                refresh(true);
            }
        } else if (id == R.id.id_tv_sku_confirm) {
            // Missing or sold-out choices only show a toast and keep the dialog open.
            if (selectedSku == null) {
                ToastUtil.show(getContext(), R.string.sku_please_choose);
            } else if (selectedSku.getInventory() <= 0) {
                ToastUtil.show(getContext(), R.string.sku_sold_out);
            } else {
                if (listener != null) {
                    listener.onSkuConfirmed(count, selectedSku.getId(), new ArrayList<>(chosenIds), selectedSku,
                            getSkuText(), selectedSku.getInventory() >= count);
                }
                dismiss();
            }
        }
    }
}
