/*
 * Binds the zone_media_item layout, a FrameLayout root holding an image view and a media3
 * PlayerView, so callers reach both through fields. The inflate overloads build the view tree and
 * pass its root to bind, which checks both children before building the holder.
 */
package com.obsavia.tvdisplay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obsavia.tvdisplay.R;

public final class ZoneMediaItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView zoneMediaImage;

  @NonNull
  public final PlayerView zoneMediaPlayerView;

  private ZoneMediaItemBinding(@NonNull FrameLayout rootView, @NonNull ImageView zoneMediaImage,
      @NonNull PlayerView zoneMediaPlayerView) {
    this.rootView = rootView;
    this.zoneMediaImage = zoneMediaImage;
    this.zoneMediaPlayerView = zoneMediaPlayerView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ZoneMediaItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ZoneMediaItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false lets the parent supply layout params without attaching; addView then attaches,
    // so parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.zone_media_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ZoneMediaItemBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // The labelled block sends every failed lookup to one exit with id still naming the failed
    // view; if the image exists but the player view does not, id is zone_media_player_view at the
    // break.
    missingId: {
      id = R.id.zone_media_image;
      ImageView zoneMediaImage = ViewBindings.findChildViewById(rootView, id);
      if (zoneMediaImage == null) {
        break missingId;
      }

      id = R.id.zone_media_player_view;
      PlayerView zoneMediaPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (zoneMediaPlayerView == null) {
        break missingId;
      }

      // Reached only when both children were found; the cast needs the root itself to be a
      // FrameLayout.
      return new ZoneMediaItemBinding((FrameLayout) rootView, zoneMediaImage, zoneMediaPlayerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
