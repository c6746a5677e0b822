/*
 * Builds a dialog whose whole content is a WebView loading an asset page; newInstance stores the
 * asset's name in the arguments and onCreateView reads it back, so the name survives the fragment
 * being recreated.
 */
package app.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

/**
 * Shows an HTML page bundled in the assets, such as ServerTerms.html.
 */
public class HtmlDialogFragment extends DialogFragment {

    public static DialogFragment newInstance(String assetHtmlName) {
        HtmlDialogFragment f = new HtmlDialogFragment();
        Bundle b = new Bundle();
        b.putString("html", assetHtmlName);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title bar is dropped before the view is returned, since a window feature must be
        // requested before content is added.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        WebView webView = new WebView(getContext());
        webView.loadUrl("file:///android_asset/" + getArguments().getString("html"));
        return webView;
    }
}
