// Stand-in for androidx.tvprovider's Channel (not served here): a TV provider channel row, as the
// ContentValues written with ContentResolver insert/update on TvContractCompat.Channels.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.content.Intent;
import android.media.tv.TvContract;

/**
 * Carries only type, display name and app link intent here; the public Channel also has getters,
 * an id and more setters.
 */
public final class Channel {
  private final ContentValues values;

  private Channel(ContentValues values) {
    this.values = values;
  }

  public ContentValues toContentValues() {
    return new ContentValues(values);
  }

  public static final class Builder {
    private final ContentValues values = new ContentValues();

    public Builder setType(String type) {
      values.put(TvContract.Channels.COLUMN_TYPE, type);
      return this;
    }

    public Builder setDisplayName(String displayName) {
      values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, displayName);
      return this;
    }

    public Builder setAppLinkIntent(Intent intent) {
      values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME));
      return this;
    }

    public Channel build() {
      return new Channel(new ContentValues(values));
    }
  }
}
