package com.belbelix.sdk.nativead;

/**
 * Maps positions in an item stream to ad slots. Implementations answer whether a position holds an
 * ad and where the next ad slot lies.
 */
public interface StreamAdPositionTranslator {

  /**
   * Given a {@code position}, check that if exists as an Ad position
   * @param position The position to be translated as an ad position.
   * @return {@code true} if the given original position is now an ad position, false otherwise
   */
  boolean isAdPosition(int position);

  /**
   * Given a {@code position}, get the next position that corresponds to an available Ad resource.
   * If there is no such available position, then -1 will be returned instead
   * @param position The position to be translated as an ad position.
   * @param numberOfItems The integer maximum number of items available
   * @return -1 if there is no such position. Otherwise, the next ad position after {@code position}
   */
  int nextAdPosition(int position, int numberOfItems);
}
