/*
 * Binds the zone_media_player layout, whose root is itself the PlayerView, so getRoot and
 * zonePlayerView return the same object.
 */
package com.obsavia.tvdisplay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;

import com.obsavia.tvdisplay.R;

public final class ZoneMediaPlayerBinding implements ViewBinding {
  @NonNull
  private final PlayerView rootView;

  @NonNull
  public final PlayerView zonePlayerView;

  private ZoneMediaPlayerBinding(@NonNull PlayerView rootView,
      @NonNull PlayerView zonePlayerView) {
    this.rootView = rootView;
    this.zonePlayerView = zonePlayerView;
  }

  @Override
  @NonNull
  public PlayerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ZoneMediaPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ZoneMediaPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False here takes layout params from the parent without attaching; addView then attaches,
    // which requires a non-null parent.
    View root = inflater.inflate(R.layout.zone_media_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ZoneMediaPlayerBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No child lookup is done: the root is cast directly, so bind throws ClassCastException for
    // any view that is not a PlayerView.
    PlayerView zonePlayerView = (PlayerView) rootView;

    return new ZoneMediaPlayerBinding((PlayerView) rootView, zonePlayerView);
  }
}
