// Stand-in for androidx.tvprovider's PreviewProgram (not served here): a preview program row of a
// TV home-screen channel, read from a cursor and written as ContentValues to
// TvContractCompat.PreviewPrograms. The row id is the provider's, so toContentValues leaves it out.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract.PreviewPrograms;
import android.net.Uri;

public final class PreviewProgram {
  /**
   * Nine columns only, while the library's PROJECTION names many more program columns, so
   * fromCursor here reads just these.
   */
  public static final String[] PROJECTION = {
    PreviewPrograms._ID,
    PreviewPrograms.COLUMN_CHANNEL_ID,
    PreviewPrograms.COLUMN_TYPE,
    PreviewPrograms.COLUMN_TITLE,
    PreviewPrograms.COLUMN_SHORT_DESCRIPTION,
    PreviewPrograms.COLUMN_POSTER_ART_URI,
    PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO,
    PreviewPrograms.COLUMN_INTENT_URI,
    PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID,
  };

  private final ContentValues values;

  private PreviewProgram(ContentValues values) {
    this.values = values;
  }

  public static PreviewProgram fromCursor(Cursor cursor) {
    ContentValues values = new ContentValues();
    for (String column : PROJECTION) {
      int index = cursor.getColumnIndex(column);
      if (index < 0 || cursor.isNull(index)) {
        continue;
      }
      if (cursor.getType(index) == Cursor.FIELD_TYPE_INTEGER) {
        values.put(column, cursor.getLong(index));
      } else {
        values.put(column, cursor.getString(index));
      }
    }
    return new PreviewProgram(values);
  }

  /** -1 when the program has no row id (not read from the provider). */
  public long getId() {
    Long id = values.getAsLong(PreviewPrograms._ID);
    return id == null ? -1 : id;
  }

  public long getChannelId() {
    Long id = values.getAsLong(PreviewPrograms.COLUMN_CHANNEL_ID);
    return id == null ? -1 : id;
  }

  public String getInternalProviderId() {
    return values.getAsString(PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID);
  }

  public ContentValues toContentValues() {
    ContentValues copy = new ContentValues(values);
    copy.remove(PreviewPrograms._ID);
    return copy;
  }

  public static final class Builder {
    private final ContentValues values;

    public Builder() {
      values = new ContentValues();
    }

    public Builder(PreviewProgram other) {
      values = new ContentValues(other.values);
    }

    public Builder setChannelId(long channelId) {
      values.put(PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
      return this;
    }

    public Builder setType(int type) {
      values.put(PreviewPrograms.COLUMN_TYPE, type);
      return this;
    }

    public Builder setTitle(String title) {
      values.put(PreviewPrograms.COLUMN_TITLE, title);
      return this;
    }

    public Builder setDescription(String description) {
      values.put(PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description);
      return this;
    }

    public Builder setIntent(Intent intent) {
      values.put(PreviewPrograms.COLUMN_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME));
      return this;
    }

    public Builder setInternalProviderId(String internalProviderId) {
      values.put(PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, internalProviderId);
      return this;
    }

    public Builder setPosterArtUri(Uri posterArtUri) {
      values.put(PreviewPrograms.COLUMN_POSTER_ART_URI, posterArtUri == null ? null : posterArtUri.toString());
      return this;
    }

    public Builder setPosterArtAspectRatio(int ratio) {
      values.put(PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio);
      return this;
    }

    public PreviewProgram build() {
      return new PreviewProgram(new ContentValues(values));
    }
  }
}
