/*
 * Purchase dialog that offers 36-, 12- and 1-month plans paid through WeChat. newInstance stores
 * the prompt text and whether the "don't remind" option appears. onCreateView wires the buttons,
 * restores those two values after recreation and loads cached prices. onStart labels the buttons
 * from the cache, then fetches fresh prices and loads the WeChat API in the background. Choosing a
 * plan asks the server for an order and hands it to WxPayHelper, and the dialog is dismissed only
 * if payment starts.
 */
package app.ui.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.wxapi.WxPayHelper;
import com.dranozo.android.phone487.R;
import com.dranozo.utils.HttpHandler;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import app.net.CloudClient;
import app.ui.DensityUtil;
import wechat.WeChatHelper;

import java.util.HashMap;

public class BuyFragment extends DialogFragment implements View.OnClickListener {

    public IWXAPI wxApi;
    public View rootView;
    public String message = "";
    public boolean disableRemind = false;
    public Button btnBuy36;
    public Button btnBuy12;
    public Button btnBuy1;
    public int[] prices;

    /**
     * The arguments go straight into fields rather than a Bundle, so they survive recreation only
     * through onSaveInstanceState.
     */
    public static BuyFragment newInstance(String showMsg, boolean disNotAlarm) {
        BuyFragment buyFragment = new BuyFragment();
        buyFragment.message = showMsg;
        buyFragment.disableRemind = disNotAlarm;
        return buyFragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                dismiss();
                break;
            case R.id.btn_buy36:
                startPurchase(36);
                break;
            case R.id.btn_buy12:
                startPurchase(12);
                break;
            case R.id.btn_buy1:
                startPurchase(1);
                break;
            // Turns off the purchase reminder setting and closes; this view is clickable only when
            // disableRemind is true.
            case R.id.txt_noRemind:
                ConfigCenter configCenter = new ConfigCenter();
                configCenter.setBuyAlarm(false);
                dismiss();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(false);
        rootView = inflater.inflate(R.layout.buy_fragment, container, false);

        View closeView = rootView.findViewById(R.id.imgBack);
        closeView.setOnClickListener(this);

        btnBuy36 = (Button) rootView.findViewById(R.id.btn_buy36);
        btnBuy36.setOnClickListener(this);
        btnBuy12 = (Button) rootView.findViewById(R.id.btn_buy12);
        btnBuy12.setOnClickListener(this);
        btnBuy1 = (Button) rootView.findViewById(R.id.btn_buy1);
        btnBuy1.setOnClickListener(this);
        // The 1-month option is hidden once the user has any end date, so it is offered only when
        // none is set.
        if (ConfigCenter.getUserEndDate() != null) {
            btnBuy1.setVisibility(View.GONE);
        }

        ConfigCenter configCenter = new ConfigCenter();
        // Loaded here so that prices is non-null before onStart calls refreshPrices.
        prices = configCenter.getPrice();

        //恢复状态
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState.
            disableRemind = savedInstanceState.getBoolean("disNotAlarm");
            message = savedInstanceState.getString("key_msg");
        }

        View tvMsg = rootView.findViewById(R.id.txt_msg);
        // A restored message can be null, so both null and empty hide the message panel.
        if (message != null && !message.isEmpty()) {
            // 弹窗提示
            rootView.findViewById(R.id.ly_msg).setVisibility(View.VISIBLE);
            TextView txt = (TextView) tvMsg;
            txt.setText(message);
        } else {
            // 弹窗提示
            rootView.findViewById(R.id.ly_msg).setVisibility(View.GONE);
        }

        //禁用通知弹窗
        View txtNoRemind = rootView.findViewById(R.id.txt_noRemind);
        if (disableRemind) {
            txtNoRemind.setOnClickListener(this);
        } else {
            txtNoRemind.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Window dialogWindow = getDialog().getWindow();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        // The width is the screen width less 30dp; the height is fixed at 450dp only when the
        // screen is taller than it is wide, so landscape keeps the default height.
        p.width = dm.widthPixels - DensityUtil.dpToPx(getContext(), 30);
        if (dm.widthPixels < dm.heightPixels) {
            p.height = DensityUtil.dpToPx(getContext(), 450);
        }
        dialogWindow.setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("key_msg", message);
        outState.putBoolean("disNotAlarm", disableRemind);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Skips price loading and the WeChat setup when ConfigCenter reports the host activity
        // closed.
        if (ConfigCenter.isActivityClosed(getActivity())) {
            dismiss();
            return;
        }

        // Cached prices are shown first so the buttons have labels while the network request is
        // pending.
        refreshPrices();
        fetchPrices();
        new WxApiLoadTask().execute("");
    }

    public final void startPurchase(int months) {
        //去获取订单号
        requestOrder(months);
    }

    public final void requestOrder(int months) {
        Toast.makeText(getContext(), getString(R.string.wxpay_begin), Toast.LENGTH_SHORT).show();

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("user", ConfigCenter.getDefUser());
        // The month count is sent as a string, e.g. "12" for the 12-month button.
        hashMap.put("count", String.valueOf(months));
        CloudClient.request(new ConfigCenter().getWxOrderUrl(), hashMap, new HttpHandler(getContext()) {
            @Override
            public void onFailure(String responseBody) {
                Log.e("BuyFragment", "get server order fail.");
                Toast.makeText(getContext(), getString(R.string.wxpay_err), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String order) {
                WxPayHelper.WxPayRequest payRequest = new WxPayHelper.WxPayRequest();
                // A fresh request object is registered before each payment attempt.
                WxPayHelper.setRequest(payRequest);
                // The dialog stays open when pay returns false, so the user can try again.
                if (WxPayHelper.pay(getContext(), order)) {
                    dismiss();
                }
            }
        });
    }


    public final void fetchPrices() {
        // Without a connection a toast is shown and the buttons keep their cached prices.
        if (!CloudClient.isConnected(getContext())) {
            Toast.makeText(getContext(), getString(R.string.not_connect), Toast.LENGTH_LONG).show();
            return;
        }

        String url = new ConfigCenter().getPriceUrl();
        CloudClient.request(url, null, new HttpHandler(getContext()) {

            @Override
            public void onFailure(String responseBody) {
                Log.e("BuyFragment", "onFailure: get server price fail.");
            }

            @Override
            public void onSuccess(String priceSetting) {
                ConfigCenter configCenter = new ConfigCenter();
                // The raw server response is stored, then read back as the price array, so later
                // dialogs start with these values.
                configCenter.setPrice(priceSetting);
                prices = configCenter.getPrice();
                refreshPrices();
            }
        });
    }


    public class WxApiLoadTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        public Boolean doInBackground(String... params) {
            // Runs off the main thread and writes the fragment's wxApi field; success means the
            // API is non-null.
            wxApi = WeChatHelper.createApi(getContext());
            return wxApi != null;
        }

        @Override
        public void onPostExecute(Boolean aBoolean) {
            if (!aBoolean) {
                Toast.makeText(getContext(), getString(R.string.wxpay_err), Toast.LENGTH_LONG).show();
            }
        }
    }

    public final void refreshPrices() {
        // The isAdded check covers a price response that arrives after the fragment was detached,
        // when getString would throw.
        if (isAdded()) {
            // Index mapping: prices[0] labels the 36-month button, prices[1] the 12-month button
            // and prices[2] the 1-month button.
            btnBuy1.setText(String.format(getString(R.string.price1), String.valueOf(prices[2])));
            btnBuy12.setText(String.format(getString(R.string.price12), String.valueOf(prices[1])));
            btnBuy36.setText(String.format(getString(R.string.price36), String.valueOf(prices[0])));
        }
    }
}
