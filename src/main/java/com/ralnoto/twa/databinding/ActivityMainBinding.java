/*
 * Wraps the inflated activity_main layout as a view binding, exposing its root and eleven typed
 * child views as final fields. Callers either inflate the layout through one of the inflate
 * overloads or pass an existing view tree to bind. Both paths end in bind, which looks up every
 * required child by resource ID and builds the binding only once all of them are found. If a child
 * is missing, construction stops with a NullPointerException naming its ID, so a binding never
 * holds a null view.
 */
package com.ralnoto.twa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralnoto.twa.R;

/**
 * Binding class for {@link androidx.viewbinding.ViewBinding} on {@link android.view.View} objects.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root view handed to bind, already cast to FrameLayout; this is what getRoot returns.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton closeOverlayTabsButton;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ImageView splashColorImage;

  @NonNull
  public final FrameLayout splashOverlay;

  @NonNull
  public final ProgressBar splashProgressBar;

  @NonNull
  public final TextView splashStatusText;

  @NonNull
  public final TextView splashSubtitleText;

  @NonNull
  public final TextView splashTitleText;

  @NonNull
  public final ImageView splashWhiteImage;

  @NonNull
  public final WebView webView;

  @NonNull
  public final FrameLayout webViewContainer;

  /**
   * Private so that instances come only from bind, after every view has been found non-null.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton closeOverlayTabsButton, @NonNull ProgressBar progressBar,
      @NonNull ImageView splashColorImage, @NonNull FrameLayout splashOverlay,
      @NonNull ProgressBar splashProgressBar, @NonNull TextView splashStatusText,
      @NonNull TextView splashSubtitleText, @NonNull TextView splashTitleText,
      @NonNull ImageView splashWhiteImage, @NonNull WebView webView,
      @NonNull FrameLayout webViewContainer) {
    this.rootView = rootView;
    this.closeOverlayTabsButton = closeOverlayTabsButton;
    this.progressBar = progressBar;
    this.splashColorImage = splashColorImage;
    this.splashOverlay = splashOverlay;
    this.splashProgressBar = splashProgressBar;
    this.splashStatusText = splashStatusText;
    this.splashSubtitleText = splashSubtitleText;
    this.splashTitleText = splashTitleText;
    this.splashWhiteImage = splashWhiteImage;
    this.webView = webView;
    this.webViewContainer = webViewContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the layout's root parameters are not resolved against any
    // container and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToParent false, so the returned view is the layout root rather
    // than the parent; attaching is done by hand below. When attachToParent is true, parent must
    // be non-null.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup break out with id still holding the ID that failed.
    // For example, if splashStatusText is absent, id equals R.id.splashStatusText when control
    // reaches the throw.
    missingId: {
      id = R.id.closeOverlayTabsButton;
      // The lookups search rootView's descendants in the order written here, so the first missing
      // view is the one reported.
      ImageButton closeOverlayTabsButton = ViewBindings.findChildViewById(rootView, id);
      if (closeOverlayTabsButton == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.splashColorImage;
      ImageView splashColorImage = ViewBindings.findChildViewById(rootView, id);
      if (splashColorImage == null) {
        break missingId;
      }

      id = R.id.splashOverlay;
      FrameLayout splashOverlay = ViewBindings.findChildViewById(rootView, id);
      if (splashOverlay == null) {
        break missingId;
      }

      id = R.id.splashProgressBar;
      ProgressBar splashProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (splashProgressBar == null) {
        break missingId;
      }

      id = R.id.splashStatusText;
      TextView splashStatusText = ViewBindings.findChildViewById(rootView, id);
      if (splashStatusText == null) {
        break missingId;
      }

      id = R.id.splashSubtitleText;
      TextView splashSubtitleText = ViewBindings.findChildViewById(rootView, id);
      if (splashSubtitleText == null) {
        break missingId;
      }

      id = R.id.splashTitleText;
      TextView splashTitleText = ViewBindings.findChildViewById(rootView, id);
      if (splashTitleText == null) {
        break missingId;
      }

      id = R.id.splashWhiteImage;
      ImageView splashWhiteImage = ViewBindings.findChildViewById(rootView, id);
      if (splashWhiteImage == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      id = R.id.webViewContainer;
      FrameLayout webViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (webViewContainer == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeeded. The cast requires the root view to be a
      // FrameLayout; otherwise a ClassCastException is thrown.
      return new ActivityMainBinding((FrameLayout) rootView, closeOverlayTabsButton, progressBar,
          splashColorImage, splashOverlay, splashProgressBar, splashStatusText, splashSubtitleText,
          splashTitleText, splashWhiteImage, webView, webViewContainer);
    }
    // Turns the numeric ID into its resource name, in the form package:type/entry, so the
    // exception message identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
