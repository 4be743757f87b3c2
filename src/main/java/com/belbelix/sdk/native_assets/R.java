package com.belbelix.sdk.native_assets;

public final class R {
}
