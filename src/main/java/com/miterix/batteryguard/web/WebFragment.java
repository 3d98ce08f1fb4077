/*
 * Shows a web page in a fragment with a top bar, a loading dialog and a fallback error page. The
 * URL comes from the fragment arguments or a built-in default, gets the device brand and optional
 * params appended, and is loaded once the activity exists. A WebViewClient shows the dialog when
 * each page starts, swaps a failed main-frame load for the error URL, and on finish dismisses the
 * dialog, takes the page title for the bar and scales page images to fit.
 */
package com.miterix.batteryguard.web;

import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.miterix.batteryguard.R;
import com.miterix.batteryguard.base.BaseFragment;
import com.miterix.batteryguard.binding2.WebBindingBase;
import com.miterix.log.Logger;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

public class WebFragment extends BaseFragment {

	WebBindingBase binding;
	String url;
	String errorUrl;
	QMUITipDialog loadingDialog;

	/**
	 * The bar starts with a fixed product title, which onPageFinished replaces when the page has a
	 * non-empty title.
	 */
	private void setupToolbar() {
		binding.topBar.addLeftBackImageButton ().setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick(View view) {
				popBackStack ();
			}
		});
		binding.topBar.setTitle (getContext ().getString (R.string.app_product_info));
	}

	// Shrinks images in the loaded page to the width of the view
	private void scaleImages() {
		// Runs as a javascript: URL, which works only because JavaScript is enabled in
		// onActivityCreated.
		binding.webView.loadUrl ("javascript:(function(){"
			+ "var objs = document.getElementsByTagName('img'); "
			+ "for(var i=0;i<objs.length;i++)  "
			+ "{"
			+ "var img = objs[i]; "
			+ "      img.style.maxWidth = '100%'; img.style.height = 'auto';  "
			+ "}"
			+ "})()");
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup parent) {
		
		binding = DataBindingUtil.inflate (inflater, R.layout.fragment_web, parent, false);
		setupToolbar ();
		return binding.getRoot ();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated (savedInstanceState);

		com.qmuiteam.qmui.util.QMUIStatusBarHelper.setStatusBarDarkMode (getHostActivity ());
		binding.webView.getSettings ().setJavaScriptEnabled (true);
		url = "http://www.vendor.example/product";
		Bundle data = getArguments ();
		if (data != null && data.containsKey ("com.miterix.batteryguard.extra.load_url")) {
			url = data.getString ("com.miterix.batteryguard.extra.load_url");
		}
		final String delimeter = url.contains ("?") ? "&" : "?";
		url = url + delimeter + "model=" + Build.BRAND;
		if (data != null && data.containsKey ("com.miterix.batteryguard.extra.params")) {
			// Always joins with "&", which holds because the model parameter has already added a
			// query string.
			url = url + "&params=" + data.getString ("com.miterix.batteryguard.extra.params");
		}
		Logger.logError ("load url = %s", url);
		binding.webView.loadUrl (url);
		errorUrl = "file:///android_asset/index.html";
		if (data != null && data.containsKey ("com.miterix.batteryguard.extra.error_url")) {
			errorUrl = data.getString ("com.miterix.batteryguard.extra.error_url");
		}

         binding.webView.setWebViewClient(new WebViewClient() {

			 @Override
			 public void onPageStarted(WebView view, String url, Bitmap favicon) {
				 // The dialog is built once and reused, so it shows again for every page start,
				 // including the error page and later navigations.
				 if (loadingDialog == null) {
					 loadingDialog = new QMUITipDialog.Builder(getActivity()).setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
						 .setTipWord(getString(R.string.app_loading)).create();
				 }
				 loadingDialog.show();
			 }

			 @Override
			 public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				 // a failed image or other subresource leaves the loaded page
				 if (!request.isForMainFrame()) {
					 return;
				 }
				 if (loadingDialog != null) {
					 loadingDialog.dismiss();
				 }
				 // Loading the error page starts a new page, so the dialog shows again and is
				 // dismissed when that page finishes.
				 view.loadUrl(errorUrl);
			 }

			 @Override
			 public void onPageFinished(WebView view, String url) {
				 if (loadingDialog != null) {
					 loadingDialog.dismiss();
				 }
				 String title = view.getTitle ();
				 if (!TextUtils.isEmpty (title)) {
					 binding.topBar.setTitle (title);
				 }
				 scaleImages ();
			 }
		 });
	}
}
