/*
 * Binds the zone_retail_item layout, a FrameLayout root holding an image and two text views for
 * price and title, so callers fill them through fields. Either inflate overload builds the tree
 * and hands its root to bind, which checks all three children before creating the holder. A holder
 * is therefore never built with a null field.
 */
package com.obsavia.tvdisplay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obsavia.tvdisplay.R;

public final class ZoneRetailItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView zoneRetailImage;

  @NonNull
  public final TextView zoneRetailPrice;

  @NonNull
  public final TextView zoneRetailTitle;

  private ZoneRetailItemBinding(@NonNull FrameLayout rootView, @NonNull ImageView zoneRetailImage,
      @NonNull TextView zoneRetailPrice, @NonNull TextView zoneRetailTitle) {
    this.rootView = rootView;
    this.zoneRetailImage = zoneRetailImage;
    this.zoneRetailPrice = zoneRetailPrice;
    this.zoneRetailTitle = zoneRetailTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ZoneRetailItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ZoneRetailItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps the parent's layout params without attaching; addView then attaches, so parent
    // must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.zone_retail_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ZoneRetailItemBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // Lookups run image, price, title, and id is reassigned before each, so after a break it names
    // exactly the missing view; if only the title is absent, the message reports
    // zone_retail_title.
    missingId: {
      id = R.id.zone_retail_image;
      ImageView zoneRetailImage = ViewBindings.findChildViewById(rootView, id);
      if (zoneRetailImage == null) {
        break missingId;
      }

      id = R.id.zone_retail_price;
      TextView zoneRetailPrice = ViewBindings.findChildViewById(rootView, id);
      if (zoneRetailPrice == null) {
        break missingId;
      }

      id = R.id.zone_retail_title;
      TextView zoneRetailTitle = ViewBindings.findChildViewById(rootView, id);
      if (zoneRetailTitle == null) {
        break missingId;
      }

      // Reached only when all three children exist; the cast requires the layout root to be a
      // FrameLayout.
      return new ZoneRetailItemBinding((FrameLayout) rootView, zoneRetailImage, zoneRetailPrice,
          zoneRetailTitle);
    }
    // getResourceName gives the full package:type/entry name, so the message shows the id's name
    // rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
