/*
 * Turns color strings and drawable names into ints. Results are kept in static maps that every
 * caller shares for the life of the process.
 */
package com.lorlazo.app;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.zenrirex.util.Logger;

import java.util.HashMap;

public class ResourceHelper
{
  private static HashMap<String, Integer> colorCache = new HashMap<>();
  private static HashMap<String, Integer> drawableCache = new HashMap<>();

  /**
   * Returns null for empty input or text that Color.parseColor rejects; failures are not cached
   * and are parsed again on the next call. For example, "#FF0000" is cached as 0xFFFF0000.
   */
  public static Integer parseColor(String color) {
    Integer cachedColor = null;

    if (TextUtils.isEmpty(color)) {
      return cachedColor;
    }
    cachedColor = colorCache.get(color);

    if (cachedColor == null) {
      try {
        cachedColor = Color.parseColor(color);
        colorCache.put(color, cachedColor);
      } catch (Exception ex) {
        Logger.printError(ex);
      }
    }
    return cachedColor;
  }

  public static Integer getDrawableId(Context context, String drawableName) {
    Integer resourceId = null;

    if (TextUtils.isEmpty(drawableName)) {
      return resourceId;
    }
    // "logo.png" becomes "logo"; the cut happens at the first ".png", so the stripped name is the
    // cache key.
    if (drawableName.endsWith(".png")) {
      drawableName = drawableName.substring(0, drawableName.indexOf(".png"));
    }
    resourceId = drawableCache.get(drawableName);

    if (resourceId == null) {
      try {
        // getIdentifier returns 0 for an unknown name, and that 0 is cached and returned rather
        // than null.
        resourceId = Integer.valueOf(context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName()));
        drawableCache.put(drawableName, resourceId);
      }
      catch (Exception ex) {
        Logger.printError(ex);
      }
    }

    return resourceId;
  }
}
