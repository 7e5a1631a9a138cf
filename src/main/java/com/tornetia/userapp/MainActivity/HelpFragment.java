/*
 * Shows the help screen. It sets the action bar title, then loads a bundled HTML page from the app
 * assets into a WebView with JavaScript enabled and caching turned off.
 */
package com.tornetia.userapp.MainActivity;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.tornetia.userapp.ApplicationSettings;
import com.tornetia.userapp.R;

public class HelpFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        // With the dark theme on, the title is wrapped in a font tag so it renders in #222222;
        // otherwise the plain string is set unchanged.
        if (ApplicationSettings.getDarkThemeEnabled(getActivity())) {
            activity.getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#222222\"> "
                    + getString(R.string.drawer_item_7) + " </font>"));
        } else {
            activity.getSupportActionBar().setTitle(getString(R.string.drawer_item_7));
        }

        View rootView = inflater.inflate(R.layout.fragment_help, container, false);
        WebView webView = (WebView) rootView.findViewById(R.id.helpWebView);

        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes each opening of the screen read the asset again instead of a cached
        // copy.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //Force the WebView to draw in software.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowUniversalAccessFromFileURLs(true);
            settings.setAllowFileAccessFromFileURLs(true);
        }

        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl("file:///android_asset/help_content.html");
        return rootView;
    }
}
