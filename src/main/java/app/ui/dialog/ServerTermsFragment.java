/*
 * Consent dialog for the service and privacy terms. Declining finishes the host activity. Agreeing
 * records consent and only then starts the SDKs, the speech utility and the push service, all
 * before dismissing. The two links open the matching HTML page in a nested dialog.
 */
package app.ui.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dranozo.android.phone.app.AThinkThingApp;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone487.R;
import com.iflytek.cloud.SpeechUtility;

import app.push.PushManager;

public class ServerTermsFragment extends DialogFragment implements View.OnClickListener {


    public final void showTerms(boolean isServerTerms) {
        // true selects the service terms page and false the privacy page.
        DialogFragment s = HtmlDialogFragment.newInstance(isServerTerms ? "ServerTerms.html" : "PrivatyTerms.html");
        // Shown through the child fragment manager so the page is tied to this dialog.
        s.show(getChildFragmentManager(), "htmlFrag");
    }

    public ServerTermsFragment() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_no:
                //关闭界面
                getActivity().finish();
                dismiss();
                break;
            case R.id.btn_ok:
                // 保存选择同意条款标记
                ConfigCenter configCenter = new ConfigCenter();
                // Consent is saved before any SDK starts.
                configCenter.setAgreeTerm(true);

                // Uses the application context so the SDKs do not hold a reference to this
                // activity.
                AThinkThingApp.initSdks(getActivity().getApplicationContext());

                SpeechUtility.createUtility(getContext(), "appid=YOUR_IFLYTEK_APPID");

                //这里可以初始化推送
                PushManager.getInstance().init(getContext());

                dismiss();
                break;
            case R.id.tv_userAggre:
                showTerms(true);
                break;
            case R.id.tv_privatyTerm:
                showTerms(false);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(1);
        final View view = inflater.inflate(R.layout.server_terms_fragment, container, false);
        view.findViewById(R.id.btn_no).setOnClickListener(this);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        view.findViewById(R.id.tv_userAggre).setOnClickListener(this);
        view.findViewById(R.id.tv_privatyTerm).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Window localWindow = getDialog().getWindow();
        // The window background is made transparent so only the inflated layout's own background
        // shows.
        localWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
