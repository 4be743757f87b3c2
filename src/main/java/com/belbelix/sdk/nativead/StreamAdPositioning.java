package com.belbelix.sdk.nativead;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An implementation of {@link StreamAdPositionTranslator} based on start positions and a period
 *
 */
public class StreamAdPositioning implements StreamAdPositionTranslator {

  /**
   * This value is used as a return to {@link #nextAdPosition(int, int)} when there
   * is no like valid position
   */
  public static final int NOT_FOUND = -1;

  /**
   * The original positions for ads to be placed
   */
  @NonNull @VisibleForTesting final int[] positions;

  /**
   * The period of repeated ad items
   */
  @VisibleForTesting final int period;

  /**
   * @param positions the original positions
   * @param period the ad period
   */
  @VisibleForTesting StreamAdPositioning(@NonNull final Set<Integer> positions, int period) {
    // Builds an ascending list with no duplicates. Arrays.binarySearch in isAdPosition and the
    // first/last element checks rely on this order. A negative idx encodes the insertion point as
    // ~idx.
    final List<Integer> list = new ArrayList<>();
    for (Integer position : positions) {
      final int idx = Collections.binarySearch(list, position);
      if (idx < 0) {
        list.add(~idx, position);
      }
    }

    final int[] pos = new int[list.size()];
    for (int i = 0; i < list.size(); i++) {
      pos[i] = list.get(i);
    }

    this.positions = pos;
    this.period = period;
  }

  @Override
  public boolean isAdPosition(int position) {
    // Positions before the first start can never be ads. An empty array, e.g. from a JSON array
    // holding only negatives, makes every position a non-ad.
    if (positions.length == 0 || position < positions[0]) {
      return false;
    }

    // Check if the given position exists in original positions
    int index = Arrays.binarySearch(positions, position);
    if (index >= 0)
      return true;

    // Check if the given position is out range for original positions
    if (position < positions[positions.length - 1])
      return false;

    // Check if the given position exists in the period
    if (period <= 0) return false;
    // Repetition starts from the largest start position. Example: positions {2, 5} with period 4
    // gives ads at 2, 5, 9, 13 and so on, but not at 3 or 7.
    int max = positions[positions.length - 1];

    return (position - max) % period == 0;
  }

  @Override
  public int nextAdPosition(int position, int numberOfItems) {
    // Scans from position + 1 up to numberOfItems - 1. Returns NOT_FOUND when no item is left or
    // the range is empty.
    if (numberOfItems <= 0 || position > numberOfItems) return NOT_FOUND;

    for (int i = position + 1; i < numberOfItems; i++) {
      if (isAdPosition(i)) {
        return i;
      }
    }

    return NOT_FOUND;
  }

  /**
   * This is a builder class for building {@link StreamAdPositioning}
   * Use {@link Builder#build()} to initialize.
   * {@link Builder#build()} will convert {@link Builder} to immutable mapping state of {@link StreamAdPositioning}
   */
  public static class Builder {

    /** The start positions of added native assets */
    @Nullable private Set<Integer> startPositions;

    /** The interval period to add native assets */
    @Nullable private Integer period;

    /**
     * Only available constructor
     */
    public Builder(@NonNull JSONObject json) {
      final JSONArray jsonArray = json.optJSONArray("startPositions");

      if (jsonArray != null && jsonArray.length() > 0) {
        startPositions = new HashSet<>();

        for (int i = 0; i < jsonArray.length(); i++) {
          // Entries that are negative or not integers read as -1 and are dropped.
          int position = jsonArray.optInt(i, -1);
          if (position >= 0) {
            startPositions.add(position);
          }
        }
      }

      // A missing or non-integer "period" reads as -1 and leaves period null. An explicit -1 is
      // treated the same way. Zero and other negatives are kept here.
      if (json.optInt("period", -1) != -1) {
        period = json.optInt("period");
      }
    }

    /**
     * It will {@link StreamAdPositioning} instance that can be used to handle method
     * #{@link StreamAdPositionTranslator#isAdPosition(int)} and
     * {@link StreamAdPositionTranslator#nextAdPosition(int, int)} for the current
     * states of mutability
     *
     * @return the new instance of {@link StreamAdPositioning}
     */
    @Nullable
    public StreamAdPositioning build() {
      // Returns null only when neither key supplied anything. One key alone is enough to build.
      if (startPositions != null || period != null) {

        if (startPositions == null) {
          // With only a period given, repetition starts at position 0.
          startPositions = new HashSet<>(Collections.singletonList(0));
        }

        // Zero or a negative period means no repetition after the last start position.
        if (period == null || period < 0) {
          period = 0;
        }

        return new StreamAdPositioning(startPositions, period);
      }

      return null;
    }
  }
}
