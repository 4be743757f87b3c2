package com.nornera.android.ads.core;

import com.nornera.android.location.private_.Modules;

/**
 * Stand-in for the nornera ads SDK (that vendor's service is not part of this project): its
 * initializer is a module like the location SDK's.
 */
public class AdsSdk {

    public static final Modules.Module initializer = new Modules.Module("ads");
}
