/*
 * Takes card details for an order, turns them into a token on a worker thread, and sends the token
 * with the order for server verification. onCreate reads the order and the publish key from the
 * Intent and fills in the order summary. A country must be picked through SelectCountryFrag before
 * pay() accepts the form. pay() validates the inputs, shows progress, and runs the token call and
 * OrderActionUtil.verifyOrder off the main thread. Every outcome arrives as a message on
 * payHandler, which closes the progress and either finishes with a result or shows a toast.
 */
package cc.dorledex.major.ui.shop;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cc.dorledex.major.BaseActivity;
import cc.dorledex.major.R;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.OrderActionUtil;
import cc.dorledex.major.common.util.ThreadUtil;
import cc.dorledex.major.common.util.ToastUtil;
import cc.dorledex.major.entity.OrderFields;
import cc.dorledex.major.entity.VerifyData;
import cc.dorledex.major.view.AppMessage;

import com.stripe.StripeStandIn;

/**
 * 信用卡支付（Stripe）：输入卡号、有效期、CVC和国家，卡片换得的支付凭证提交服务器验签。
 * A verified payment (or one kept for a later verification) returns RESULT_BACK, upon which
 * PayAty opens the order list; leaving without paying returns RESULT_CANCELED.
 */
public class StripePayAty extends BaseActivity implements View.OnClickListener {

    public static final int REQUEST_CODE = 0x1002;
    /**
     * Counting from RESULT_FIRST_USER keeps this code apart from RESULT_OK and RESULT_CANCELED.
     */
    public static final int RESULT_BACK = RESULT_FIRST_USER + 1;

    /**
     * Local what codes: the card was declined, or the payment is not configured.
     */
    private static final int CARD_DECLINED = 0x2001;
    /**
     * Both values lie outside the statuses the switch names (1, 257, -5), so a server status is
     * read as a local card code only if it equals 0x2001 or 0x2002.
     */
    private static final int CARD_CONFIG_ERROR = 0x2002;

    private OrderFields orderFields;
    private String publishKey;
    /**
     * Null until a country is picked in the dialog; pay() refuses to run while it is empty.
     */
    private String country;
    private EditText numberInput;
    private EditText monthInput;
    private EditText yearInput;
    private EditText cvcInput;
    private TextView countryView;
    private AppMessage appMessage;

    /**
     * what is the PayVerify status (1 verified), 257 when the server could not be reached (the
     * payment is kept and verified later), or a local card code.
     */
    private Handler payHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Every message ends the request, so the progress opened in pay() is closed before the
            // outcome is handled.
            appMessage.cancelProgress();
            switch (msg.what) {
                case 1:
                    setResult(RESULT_BACK);
                    finish();
                    break;
                // An unreachable server still ends the screen with RESULT_BACK, just as a verified
                // payment does, but shows a toast first.
                case 257:
                    ToastUtil.show(StripePayAty.this, getString(R.string.common_bad_net));
                    setResult(RESULT_BACK);
                    finish();
                    break;
                // Status -5 goes to showTokenError instead of a toast, and the screen stays open.
                case -5:
                    showTokenError();
                    break;
                case CARD_DECLINED:
                    ToastUtil.show(StripePayAty.this, getString(R.string.stripe_pay_failed));
                    break;
                case CARD_CONFIG_ERROR:
                    ToastUtil.show(StripePayAty.this, getString(R.string.stripe_pay_config_error));
                    break;
                // Any other status is shown with the text the sender put in obj.
                default:
                    ToastUtil.show(StripePayAty.this, (String) msg.obj);
                    break;
            }
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_stripe_pay);
        appMessage = new AppMessage();
        // orderFields may be null. The summary is then left blank, and pay() refuses to run.
        orderFields = (OrderFields) getIntent().getSerializableExtra("order_params");
        publishKey = getIntent().getStringExtra("param_publish_key");
        ((TextView) findViewById(R.id.actionbar_title)).setText(R.string.stripe_title);
        findViewById(R.id.actionbar_back_btn).setOnClickListener(this);
        numberInput = findViewById(R.id.id_et_card_number);
        monthInput = findViewById(R.id.id_et_card_month);
        yearInput = findViewById(R.id.id_et_card_year);
        cvcInput = findViewById(R.id.id_et_card_cvc);
        countryView = findViewById(R.id.id_tv_card_country);
        countryView.setOnClickListener(this);
        findViewById(R.id.id_tv_stripe_pay).setOnClickListener(this);
        if (orderFields != null) {
            ((TextView) findViewById(R.id.id_tv_stripe_goods)).setText(orderFields.getGoodsName());
            ((TextView) findViewById(R.id.id_tv_stripe_price)).setText(getString(R.string.common_currency)
                    .concat(" ").concat(String.valueOf(orderFields.getSalePrice())));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.actionbar_back_btn) {
            finish();
        } else if (id == R.id.id_tv_card_country) {
            // The dialog opens with the current choice, which is null on first use. The listener
            // stores the pick in both the field and the label.
            SelectCountryFrag frag = SelectCountryFrag.newInstance(country);
            frag.setOnCountrySelectListener(new SelectCountryFrag.OnCountrySelectListener() {
                @Override
                public void onCountrySelected(String selected) {
                    country = selected;
                    countryView.setText(selected);
                }
            });
            frag.show(getSupportFragmentManager(), "country");
        } else if (id == R.id.id_tv_stripe_pay) {
            pay();
        }
    }

    private void pay() {
        final String number = numberInput.getText().toString().trim();
        final String cvc = cvcInput.getText().toString().trim();
        // Month and year go through parseInt, so blank or non-numeric text becomes 0 and fails the
        // checks below.
        final int month = parseInt(monthInput.getText().toString());
        final int year = parseInt(yearInput.getText().toString());
        // The form is complete only with an order, at least 12 characters of card number, a CVC of
        // 3 or more characters, a month from 1 to 12, a positive year and a country. For example,
        // month "13" or an empty year is rejected here with a toast, before any progress is shown.
        if (orderFields == null || number.length() < 12 || cvc.length() < 3 || month < 1 || month > 12
                || year <= 0 || TextUtils.isEmpty(country)) {
            ToastUtil.show(this, getString(R.string.stripe_card_incomplete));
            return;
        }
        appMessage.showProgress(this, getString(R.string.common_loading));
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                String token;
                try {
                    // An IllegalArgumentException from the token call is reported as a
                    // configuration error, and an empty token as a declined card. Both stop before
                    // any server call.
                    token = StripeStandIn.createToken(publishKey, number, month, year, cvc, country);
                } catch (IllegalArgumentException e) {
                    Logger.logError(logTag, "stripe:" + e.getMessage());
                    payHandler.sendEmptyMessage(CARD_CONFIG_ERROR);
                    return;
                }
                if (TextUtils.isEmpty(token)) {
                    payHandler.sendEmptyMessage(CARD_DECLINED);
                    return;
                }
                VerifyData verifyData = new VerifyData();
                verifyData.setSignData(token);
                // A sale price that cannot be parsed leaves 0 to pass to verifyOrder.
                double salePrice = 0;
                try {
                    salePrice = Double.valueOf(orderFields.getSalePrice());
                } catch (Exception e) {
                }
                // verifyOrder is given payHandler, so its outcome reaches the switch above on the
                // main thread.
                OrderActionUtil.verifyOrder(StripePayAty.this, verifyData, orderFields, "STRIPE", payHandler,
                        null, salePrice, "");
            }
        });
    }

    /**
     * Trims the text before parsing, so " 05" gives 5. Anything Integer.parseInt rejects, such as
     * "ab", returns 0.
     */
    private int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
