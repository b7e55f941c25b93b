/*
 * Shows a dialog listing the country names from the stripePayCountryList array, with the name
 * passed to newInstance marked as checked. onCreate reads that selection from the arguments, and
 * onViewCreated fills the list and sets up the recycler. A tap on a row hands the name to the
 * listener set through setOnCountrySelectListener and then closes the dialog.
 */
package cc.dorledex.major.ui.shop;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cc.dorledex.major.R;
import cc.dorledex.major.common.util.Logger;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectCountryFrag extends DialogFragment{
    private static final String TAG=SelectCountryFrag.class.getSimpleName();
    private static final String ARG_SELECTED="arg_selected";

    private RecyclerView recyclerView;
    private List<String> countries=new ArrayList<>();
    private String selectedCountry;
    /**
     * Held only in this field and not in the arguments, so it must be set again on any new
     * instance; with none set, a tap only dismisses the dialog.
     */
    private OnCountrySelectListener listener;



    /**
     * The selection travels in the arguments, which onCreate reads without a null check, so the
     * dialog must be built here.
     */
    public static SelectCountryFrag newInstance(String selected){
        Bundle args=new Bundle();
        args.putString(ARG_SELECTED, selected);
        SelectCountryFrag fragment=new SelectCountryFrag();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 监听国家选择的结果
     */
    interface OnCountrySelectListener{
        void onCountrySelected(String country);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedCountry=getArguments().getString(ARG_SELECTED);
    }

    public void setOnCountrySelectListener(OnCountrySelectListener listener){
        this.listener=listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_select_country, container);
        recyclerView = root.findViewById(R.id.id_lv_country);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.logError(TAG, "onViewCreated()");
        loadCountries();

    }

    private void loadCountries(){
        String[] list = getResources().getStringArray(R.array.stripePayCountryList);
        Logger.logError(TAG, "list:"+list.length);
        // An empty array leaves the list as it was rather than clearing it.
        if (list.length>0){
            countries.clear();
            countries.addAll(Arrays.asList(list));
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new CommonAdapter(getContext(), R.layout.item_pay_country, countries){
            @Override
            protected void convert(ViewHolder viewHolder, Object item, int position) {
                bindCountry(viewHolder, (String)item, position);
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
            }
            protected void bindCountry(ViewHolder viewHolder, final String item, int position){
                final String country = countries.get(position);
                viewHolder.setText(R.id.id_country_name, country);
                // The match ignores case, so a selection of "Canada" checks a row named "CANADA".
                // With no selection passed, selectedCountry is null, so no row matches and every
                // row shows unchecked.
                if (!country.equalsIgnoreCase(selectedCountry)){
                    viewHolder.setBackgroundRes(R.id.id_iv_country_selected, R.drawable.unchecked_country);
                }else {
                    viewHolder.setBackgroundRes(R.id.id_iv_country_selected, R.drawable.cheked_country);
                }
                // Each bind sets a fresh listener capturing that row's country, so a reused holder
                // reports the name it currently shows.
                viewHolder.setOnClickListener(R.id.id_item_country, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.logError(TAG, "onclick:");

                        if (listener != null) {
                            listener.onCountrySelected(country);
                        }

                        // dismiss comes after the callback, so the listener runs while the dialog
                        // is still showing.
                        SelectCountryFrag.this.dismiss();
                    }
                });
            }


        });

    }


}
