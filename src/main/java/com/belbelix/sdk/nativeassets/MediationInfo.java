package com.belbelix.sdk.nativeassets;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A class that contains mediation info
 *
 */
public class MediationInfo {

    /**
     * SDK version of the third party
     */
    @Nullable
    private final String sdkVersion;

    /**
     * Platform of the third party
     */
    @Nullable
    private final String platform;

    /**
     * Adapter version of the third party
     */
    @Nullable
    private final String adapterVersion;

    /**
     * Private constructor of {@link MediationInfo}
     * @param platform platform of the third party
     * @param sdkVersion sdk version of the third party
     * @param adapterVersion adapter version of the third party
     */
    private MediationInfo(@Nullable String platform, @Nullable String sdkVersion,
                          @Nullable String adapterVersion) {
        // Instances are built only through Builder. Every field may be null.
        this.platform = platform;
        this.sdkVersion = sdkVersion;
        this.adapterVersion = adapterVersion;
    }

    /**
     * A builder for {@link MediationInfo}
     *
     * */
    public static class Builder {

        /**
         * SDK version of the third party
         */
        @Nullable private String sdkVersion;

        /**
         * Platform of the third party
         */
        @Nullable private String platform;

        /**
         * Adapter version of the third party
         */
        @Nullable private String adapterVersion;

        /**
         * Sets SDK version of the third party.
         * @param sdkVersion  SDK version of the third party.
         * @return current instance of {@link Builder}.
         */
        @NonNull
        public Builder setSdkVersion(@Nullable String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        /**
         * Sets platform of the third party.
         * @param platform Platform of the third party.
         * @return current instance of {@link Builder}.
         */
        @NonNull
        public Builder setPlatform(@Nullable String platform) {
            this.platform = platform;
            return this;
        }

        /**
         * Sets adapter version of the third party.
         * @param adapterVersion Adapter version of the third party.
         * @return current instance of {@link Builder}.
         */
        @NonNull
        public Builder setAdapterVersion(@Nullable String adapterVersion) {
            this.adapterVersion = adapterVersion;
            return this;
        }

        /**
         * Builds a {@link MediationInfo} object containing specific properties.
         * @return An instance of {@link MediationInfo}.
         */
        @NonNull
        public MediationInfo build() {
            // Unset fields stay null. The builder can build again and yields equal instances.
            return new MediationInfo(platform, sdkVersion, adapterVersion);
        }
    }

    @Override
    public int hashCode() {
        // The null-safe hash must stay consistent with equals. NativeAssetsConfig folds this value
        // into its own hashCode.
        int result = platform != null ? platform.hashCode() : 0;
        result = 31 * result + (sdkVersion != null ? sdkVersion.hashCode() : 0);
        result = 31 * result + (adapterVersion != null ? adapterVersion.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        // The getClass comparison means a subclass instance never equals a MediationInfo.
        if (o == null || getClass() != o.getClass()) return false;

        MediationInfo that = (MediationInfo) o;

        // Two null fields count as equal. A null and a non-null field do not.
        if (platform != null ? !platform.equals(that.platform) : that.platform != null)
            return false;
        if (sdkVersion != null ? !sdkVersion.equals(that.sdkVersion) : that.sdkVersion != null)
            return false;
        if (adapterVersion != null ? !adapterVersion.equals(that.adapterVersion) : that.adapterVersion != null)
            return false;

        return true;
    }
}
