/*
 * Shows a fixed list of supported interface languages and lets the user pick one and save it. The
 * current choice starts from the stored "language" preference; if that is empty, it is guessed
 * from the system locale. Tapping a row updates the shared selectedCode, redraws the list so the
 * matching row shows its selection mark, and enables Save only when the pick differs from the
 * stored value. Saving stores the code, applies it, tells the notification service through a
 * broadcast and brings MainActivity back to the front.
 */
package cc.dorledex.major.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cc.dorledex.major.BaseActivity;
import cc.dorledex.major.InVpnApplication;
import cc.dorledex.major.R;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.LanguageCodeAndName;
import cc.dorledex.major.service.VpnNotifyService;
import cc.dorledex.major.ui.main.MainActivity;

import java.util.ArrayList;

public class MoreLanguageActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The adapter is given this same list instance, so row positions in click callbacks index it
     * directly.
     */
    ArrayList<LanguageCodeAndName> languages = new ArrayList<>();
    private TextView saveButton;
    private ListView languageList;
    private LanguageAdapter adapter;
    /**
     * Code currently marked in the list; read by the adapter on every redraw. It stays empty when
     * nothing matches.
     */
    private String selectedCode = "";
    /**
     * Preference value as loaded; compared against selectedCode to decide whether Save is enabled.
     */
    private String originalCode = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_language);

        initViews();

    }


    private void initViews() {

        saveButton = findViewById(R.id.actionbar_right_btn);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText(R.string.add_rule_save_btn);
        // The listener must be set before setSaveEnabled(false), because setting a click listener
        // makes the view clickable again.
        saveButton.setOnClickListener(this);
        setSaveEnabled(false);

        TextView title = findViewById(R.id.actionbar_title);
        title.setText(getResources().getString(R.string.more_language));
        findViewById(R.id.actionbar_back_btn).setOnClickListener(this);

        // When no preference exists, originalCode stays empty even if a system language is
        // preselected below. Choosing that same language then still enables Save, since "" differs
        // from its code.
        originalCode = selectedCode = Utils.getStringPreference(getApplicationContext(), "language", "");


        languages.add(new LanguageCodeAndName(getResources().getString(R.string.english_language), "en"));
        languages.add(new LanguageCodeAndName(getResources().getString(R.string.chinese_language), "zh"));
        languages.add(new LanguageCodeAndName(getResources().getString(R.string.chinese_tri_language), "tw"));
        languages.add(new LanguageCodeAndName(getResources().getString(R.string.russian_language), "ru"));
        languages.add(new LanguageCodeAndName(getResources().getString(R.string.portuguese_language), "pt"));
        languages.add(new LanguageCodeAndName(getResources().getString(R.string.farsi_language), "fa"));
        languages.add(new LanguageCodeAndName(getResources().getString(R.string.thai_language), "th"));
        languages.add(new LanguageCodeAndName(getResources().getString(R.string.arabic_language), "ar"));
        languages.add(new LanguageCodeAndName(getResources().getString(R.string.vietnamese_language), "vi"));
        languages.add(new LanguageCodeAndName(getResources().getString(R.string.japan_language), "ja"));
        Logger.logError(logTag,"pre language:"+originalCode);
        // Runs after the list is filled, because selectSystemLanguage searches these entries.
        if (TextUtils.isEmpty(originalCode))
            selectSystemLanguage();


        languageList = findViewById(R.id.language_list);


        adapter = new LanguageAdapter(languages);


        languageList.setAdapter(adapter);

        languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                LanguageCodeAndName language = languages.get(position);

                selectedCode = language.getCode();
                Logger.logError(logTag, "选择的语言：" + language.getName());
                Logger.logError(logTag, "选择的语言2：" + language.getCode());
                // Forces getView to run again, so the mark moves to the newly chosen row.
                adapter.notifyDataSetChanged();


                // The comparison ignores case. For example, a stored "en" and a tapped "en" leave
                // Save disabled, while tapping "ru" enables it.
                boolean enable = !originalCode.equalsIgnoreCase(selectedCode);

                setSaveEnabled(enable);

            }
        });

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_back_btn:
                finish();
                break;
            case R.id.actionbar_right_btn:
                saveLanguageAndRestart();
                break;
        }


    }

    private void saveLanguageAndRestart() {

        // Stored before applyLanguage runs, so the language is applied from the preference that
        // was just written.
        Utils.setStringPreference(getApplicationContext(), "language", selectedCode);

        Utils.applyLanguage(this);
        sendBroadcast(new Intent(VpnNotifyService.ACTION_CHANGE_SERVICE_LANGUAGE));
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        // CLEAR_TOP finishes any activities above an existing MainActivity, which includes this
        // one, so the main screen is rebuilt in the new language.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }


    /**
     * Besides changing the color, this toggles clickability, so a disabled Save ignores taps
     * instead of only looking faded.
     */
    private void setSaveEnabled(boolean enabled){
        if(enabled){
            saveButton.setTextColor(ContextCompat.getColor(this,R.color.clDF5578));
            saveButton.setClickable(true);
        }else{
            saveButton.setTextColor(ContextCompat.getColor(this,R.color.cl66DF5578));
            saveButton.setClickable(false);
        }
    }



    class LanguageAdapter extends BaseAdapter {


        private ArrayList<LanguageCodeAndName> languages;

        @Override
        public Object getItem(int position) {
            return getLanguage(position);
        }

        LanguageAdapter(ArrayList<LanguageCodeAndName> languages) {
            this.languages = languages;
        }

        @Override
        public int getCount() {
            return languages == null ? 0 : languages.size();
        }

        public LanguageCodeAndName getLanguage(int position) {
            return languages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // convertView is ignored and a fresh row is inflated each time, so the selection mark
            // starts in the layout's default state and is only made visible here.
            View result = View.inflate(getApplicationContext(), R.layout.activity_more_language_item, null);

            TextView languageName = result.findViewById(R.id.language_name);

            LanguageCodeAndName language = languages.get(position);

            languageName.setText(language.getName());


            // Matching ignores case, and at most one row matches because every code in the list is
            // distinct.
            if (language.getCode().equalsIgnoreCase(selectedCode)) {
                result.findViewById(R.id.selected).setVisibility(View.VISIBLE);
            }

            return result;
        }
    }

    // Maps the system locale to one of the supported language codes, if any.
    private void selectSystemLanguage() {

        String locale = InVpnApplication.currentLocale;
        Logger.logError(logTag, "system language:" + locale);
        // Chinese locale strings are folded into the app's own codes: simplified to "zh", and
        // Taiwan, Hong Kong and Macau traditional to "tw". Only the simplified check ignores case.
        if(locale.equalsIgnoreCase("zh_CN")|| locale.equalsIgnoreCase("zh_CN_#Hans") )
            locale="zh";
        else if(locale.equals("zh_TW") || locale.equals("zh_TW_#Hant") || locale.equals("zh_HK_#Hant") || locale.equals("zh_MO_#Hant")) {
            locale = "tw";
        }else if(locale.equalsIgnoreCase("ja_JP"))
            locale = "ja";

        // Any other locale string is compared exactly as it is. For example, "en_US" matches no
        // code, so selectedCode stays empty and no row is marked.
        for (LanguageCodeAndName language : languages) {

            if (language.getCode().equalsIgnoreCase(locale)) {
                selectedCode = language.getCode();
                return;
            }
        }

    }
}
