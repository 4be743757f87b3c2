/*
 * Callback contract that receives an action string and an optional extras Bundle.
 */
package com.nornera.android.location;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

interface LocationActionListener
{
  void onAction(@NonNull String action, @Nullable Bundle extras);
}
