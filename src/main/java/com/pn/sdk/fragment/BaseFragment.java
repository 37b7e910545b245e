/*
 * Builds each SDK screen as a web page. onCreateView creates a PnWebView, attaches a JsApi bridge
 * bound to this fragment, and loads a URL built from the fragment's arguments.
 * SingleFragmentManager sets itself on the fragment while showing it, so the fragment can later
 * reach the manager that shows it. The hiddenClose flag records the page's last choice for the
 * host activity's close button.
 */
package com.pn.sdk.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pn.sdk.R;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.PnWebView;

/**
 * A screen of the SDK: a page (argument "url") in a PnWebView with the "PnSDKNative" bridge.
 * The other arguments (srvid, nickname, version, extra, type, name, product, nonce, provider,
 * openid) reach the page as its query parameters.
 */
public class BaseFragment extends Fragment {
    private PnWebView pnWebView;
    protected JsApi jsApi;
    private SingleFragmentManager singleFragmentManager;
    private boolean hiddenClose;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        pnWebView = new PnWebView(requireContext());
        jsApi = new JsApi(pnWebView, this);
        // Registered before loadUrl because WebView exposes added interfaces only to pages loaded
        // afterwards; the first page can then use PnSDKNative from its first script.
        pnWebView.addJavascriptInterface(jsApi, "PnSDKNative");
        pnWebView.loadUrl(pageUrl(requireArguments()));
        return pnWebView;
    }

    /**
     * Requires the url argument. Every other argument whose value is a non-null String becomes a
     * query parameter; Bundle.getString gives null for values of other types, so those are
     * skipped. If nothing is added, the original url string is returned. Example: url "page.html"
     * with srvid="3" gives "page.html?srvid=3".
     */
    private static String pageUrl(Bundle args) {
        String url = args.getString("url");
        Uri.Builder builder = Uri.parse(url).buildUpon();
        boolean withParams = false;
        for (String key : args.keySet()) {
            String value = args.getString(key);
            if (!"url".equals(key) && value != null) {
                builder.appendQueryParameter(key, value);
                withParams = true;
            }
        }
        return withParams ? builder.build().toString() : url;
    }

    public PnWebView getPnWebview() {
        return pnWebView;
    }

    public SingleFragmentManager getSingleFragmentManager() {
        return singleFragmentManager;
    }

    /**
     * Package-private; SingleFragmentManager.show calls it before committing the transaction that
     * adds this fragment.
     */
    void setSingleFragmentManager(SingleFragmentManager singleFragmentManager) {
        this.singleFragmentManager = singleFragmentManager;
    }

    public boolean isHiddenClose() {
        return hiddenClose;
    }

    // The page hides or shows the screen's close button.
    public void setHiddenClose(boolean hidden) {
        hiddenClose = hidden;
        // The close button is looked up in the host activity's layout, not in this fragment's
        // view. When the fragment is detached, or that layout has no closeBtn, only the flag
        // changes.
        View closeBtn = getActivity() == null ? null : getActivity().findViewById(R.id.closeBtn);
        if (closeBtn != null) {
            closeBtn.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }
}
