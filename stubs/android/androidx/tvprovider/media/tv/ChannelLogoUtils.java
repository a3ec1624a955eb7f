// Stand-in for androidx.tvprovider's ChannelLogoUtils (not served here): writes a channel's logo
// as a PNG to the TV provider's logo URI for that channel.
package androidx.tvprovider.media.tv;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.util.Log;
import java.io.IOException;
import java.io.OutputStream;

public final class ChannelLogoUtils {
  private ChannelLogoUtils() {}

  /** True when the whole logo was written. */
  public static boolean storeChannelLogo(Context context, long channelId, Bitmap logo) {
    try (OutputStream out =
        context.getContentResolver().openOutputStream(TvContractCompat.buildChannelLogoUri(channelId))) {
      if (out == null) {
        return false;
      }
      boolean written = logo.compress(Bitmap.CompressFormat.PNG, 100, out);
      out.flush();
      return written;
    } catch (IOException | SQLiteException e) {
      Log.i("ChannelLogoUtils", "Failed to store the logo of channel " + channelId, e);
      return false;
    }
  }
}
