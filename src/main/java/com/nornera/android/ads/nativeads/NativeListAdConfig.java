package com.nornera.android.ads.nativeads;

import android.support.annotation.VisibleForTesting;

import com.nornera.android.ads.core.AdConfigModel;
import com.nornera.android.core.exception.InvalidMappingException;
import com.nornera.android.core.serialization.json.JsonableModel;

import org.json.JSONObject;

/**
 * List placement settings for native ads, mapped from JSON through the JsonField annotations. All
 * four fields are marked required.
 */
@SuppressWarnings({"CanBeFinal",
    "WeakerAccess",
    "FieldCanBeLocal"})
public class NativeListAdConfig
    extends AdConfigModel
{
  private static final int VERSION = 1;

  private static final String EXHIBITION_TYPE_IMMEDIATELY = "immediately";
  private static final String EXHIBITION_TYPE_AFTER_SCROLLING = "after_scrolling";

  /**
   * The ADs JSON files name.
   */
  private static final String FILE_NAME = "nativeListAdConfigFileUniqueNameFmDU0pFECo4CqmIKrEB0pFECo4Q";

  /**
   * The key that represents the items interval field, where the ads are going to be distributed.
   */
  private static final String KEY_ITEMS_INTERVAL = "items_interval";

  /**
   * The key that represents the initial position field, where the first ad is going to be
   * inserted in the list.
   */
  private static final String KEY_INITIAL_POSITION = "initial_position";

  /**
   * The key that represents the count limit field, the total number of ads that must be inserted in
   * the list.
   */
  private static final String KEY_ADS_COUNT_LIMIT = "ads_count_limit";

  /**
   * The key that represents the exhibition type field, the method that the ad should be
   * consumed by the user.
   */
  private static final String KEY_EXHIBITION_TYPE = "exhibition_type";

  @JsonableModel.JsonField(key = KEY_ITEMS_INTERVAL, required = true)
  @VisibleForTesting
  public int itemsInterval;

  @JsonableModel.JsonField(key = KEY_INITIAL_POSITION, required = true)
  @VisibleForTesting
  public int initialPosition;

  @JsonableModel.JsonField(key = KEY_ADS_COUNT_LIMIT, required = true)
  @VisibleForTesting
  public int adsCountLimit;

  @JsonableModel.JsonField(key = KEY_EXHIBITION_TYPE, required = true)
  @VisibleForTesting
  public String exhibitionType;

  @SuppressWarnings("unused")
  public NativeListAdConfig()
  {
    super(VERSION);
  }

  public NativeListAdConfig(JSONObject data) throws InvalidMappingException
  {
    super(VERSION, data);
  }

  public int getItemsInterval()
  {
    return itemsInterval;
  }

  public int getInitialPosition()
  {
    return initialPosition;
  }

  public int getAdsCountLimit()
  {
    return adsCountLimit;
  }

  // Any value other than the two known exhibition types returns null, so callers must handle a
  // null result.
  public String getExhibitionType()
  {
    if (EXHIBITION_TYPE_IMMEDIATELY.equals(exhibitionType) ||
        EXHIBITION_TYPE_AFTER_SCROLLING.equals(exhibitionType))
    {
      return this.exhibitionType;
    }
    return null;
  }

  @Override
  public String getUniqueName()
  {
    // This file name also serves as the model's unique name.
    return FILE_NAME;
  }

  // Stored data from another model version is ignored, because no migration is done yet.
  @Override
  protected void onUpgrade(int oldVersion, String oldModelJson)
  {
    // Nothing yet.
  }

  @Override
  protected void onDowngrade(int oldVersion, String oldModelJson)
  {
    // Nothing yet.
  }
}
