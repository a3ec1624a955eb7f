// Stand-in for androidx.tvprovider's TvContractCompat (not served here): the TV provider's content
// URIs for channels and preview programs (authority android.media.tv).
package androidx.tvprovider.media.tv;

import android.content.ContentUris;
import android.media.tv.TvContract;
import android.net.Uri;

/**
 * Only these URI builders and two content URIs exist here; the public class also declares column
 * names and more tables.
 */
public final class TvContractCompat {
  private TvContractCompat() {}

  public static Uri buildChannelUri(long channelId) {
    return ContentUris.withAppendedId(Channels.CONTENT_URI, channelId);
  }

  public static Uri buildChannelLogoUri(long channelId) {
    return Uri.withAppendedPath(buildChannelUri(channelId), "logo");
  }

  public static Uri buildPreviewProgramUri(long previewProgramId) {
    return ContentUris.withAppendedId(PreviewPrograms.CONTENT_URI, previewProgramId);
  }

  public static final class Channels {
    private Channels() {}

    public static final Uri CONTENT_URI = Uri.parse("content://" + TvContract.AUTHORITY + "/channel");
  }

  public static final class PreviewPrograms {
    private PreviewPrograms() {}

    public static final Uri CONTENT_URI =
        Uri.parse("content://" + TvContract.AUTHORITY + "/preview_program");
  }
}
