/*
 * Holds the top bar and WebView references, which WebBinding assigns once from its mapped slots.
 */
package com.miterix.batteryguard.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebView;

import com.qmuiteam.qmui.widget.QMUITopBar;

public abstract class WebBindingBase extends ViewDataBinding {
  @NonNull
  public final QMUITopBar topBar;

  @NonNull
  public final WebView webView;

  protected WebBindingBase(DataBindingComponent bindingComponent, View root, int localFieldCount,
      QMUITopBar topBar, WebView webView) {
    // localFieldCount sets ViewDataBinding's number of observed-field slots; WebBinding uses 0.
    super(bindingComponent, root, localFieldCount);
    this.topBar = topBar;
    this.webView = webView;
  }
}
