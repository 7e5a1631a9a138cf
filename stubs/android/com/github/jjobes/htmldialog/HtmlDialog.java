// Stand-in for HtmlDialog (not served here): a dialog showing an HTML raw resource in a WebView
// (layout html_fragment, whose ids R.java in src/main fixes), with an optional negative button.
package com.github.jjobes.htmldialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class HtmlDialog extends DialogFragment {
    private static final String TAG = "HtmlDialog";

    private FragmentManager fragmentManager;
    private int htmlResId;
    private String negativeButtonText;
    private boolean showNegativeButton;

    public HtmlDialog() {
    }

    public void show() {
        show(fragmentManager, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.html_fragment, null);
        final View progressBar = view.findViewById(R.id.progressBar);
        WebView webView = (WebView) view.findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.loadDataWithBaseURL(null, readHtml(), "text/html", "utf-8", null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(view);
        if (showNegativeButton) {
            builder.setNegativeButton(negativeButtonText, null);
        }
        return builder.create();
    }

    /** The raw resource's text, as the page to show. */
    private String readHtml() {
        try (InputStream in = getResources().openRawResource(htmlResId);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            return "";
        }
    }

    public static class Builder {
        private final HtmlDialog dialog = new HtmlDialog();

        public Builder(FragmentManager fragmentManager) {
            dialog.fragmentManager = fragmentManager;
        }

        public Builder setHtmlResId(int htmlResId) {
            dialog.htmlResId = htmlResId;
            return this;
        }

        public Builder setNegativeButtonText(String text) {
            dialog.negativeButtonText = text;
            return this;
        }

        public Builder setShowNegativeButton(boolean show) {
            dialog.showNegativeButton = show;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        public HtmlDialog build() {
            return dialog;
        }
    }
}
