package com.nornera.android.ads;

import android.support.annotation.Nullable;

import com.nornera.android.ads.profile.UserProfile;

import java.util.Locale;
import java.util.Set;

/**
 * Defines an ad request that can, optionally, include user information.
 */

public final class AdRequest
{

    // /// CONSTANTS DECLARATION

    public static final int TAGGED_CHILDREN_UNSPECIFIED = -1;
    /**
     * The tagged-for-children state has three values. It starts as TAGGED_CHILDREN_UNSPECIFIED,
     * and the boolean setter can only move it to 0 or 1.
     */
    public static final int TAGGED_CHILDREN_FALSE = 0;
    public static final int TAGGED_CHILDREN_TRUE = 1;

    // /// INSTANCE VALUES DECLARATION
    /**
     * User information is set as part of the ad request. UserProfile object.
     */
    private UserProfile mUserProfile;
    /**
     * Request agent set as part of the ad request. String value.
     */
    private String mRequestAgent;
    /**
     * Locale set as part of the ad request. Locale value.
     */
    private Locale mLocale;
    private String mCreativeId;
    private String mAdUnitId;
    /**
     * Enables or disables the support for {@link android.widget.ListView} scroll. Boolean value
     */
    private boolean mNativeListConfigEnabled;
    /**
     * Used to test the SDK with an HTML ad creative. String value.
     */
    private String mTestHtml;
    /**
     * Nothing resets this to unspecified once setTaggedForChildren has been called.
     */
    private int mTaggedForChildren = TAGGED_CHILDREN_UNSPECIFIED;

    /**
     * Returns the {@link UserProfile} set up to
     * this ad request.
     *
     * @return The UserProfile set up to this ad request or null if no UserProfile was set up.
     */
    public UserProfile getUserProfile()
    {
        return mUserProfile;
    }

    /**
     * Set the {@link UserProfile} to be used for the
     * ad request.
     *
     * @param userProfile the UserProfile set up to this ad request
     * @return <code>this</code>, to allow for call chaining
     */
    public AdRequest setUserProfile(UserProfile userProfile)
    {
        // Null is accepted and simply clears the profile. Null is also the initial value of every
        // reference field here.
        mUserProfile = userProfile;

        return this;
    }

    /**
     * Returns the set {@link Locale} to this ad request.
     *
     * @return The set Locale to this ad request or null if no Locale was set.
     */
    public Locale getLocale()
    {
        return mLocale;
    }

    /**
     * Sets the {@link Locale} to be used for the ad request.
     *
     * @param locale the locale set up to this ad request
     * @return <code>this</code>, to allow for call chaining
     */
    public AdRequest setLocale(Locale locale)
    {
        mLocale = locale;

        return this;
    }

    /**
     * Currently this method has no effect.
     *
     * @param keyword the keyword set up to this ad request
     * @deprecated This method has no effect.
     */
    @Deprecated
    public AdRequest addKeyword(String keyword)
    {

        // The keyword is discarded. Keywords, tags and query are never stored, so they never
        // affect equals, hashCode or toString.
        return this;
    }

    /**
     * Deprecated method, does not have any effect
     *
     * @deprecated This method has no effect.
     */
    @Deprecated
    @Nullable
    public Set<String> getKeywords()
    {
        // Returns null, not an empty set, so callers must check for null before iterating.
        return null;
    }

    /**
     * Currently this method has no effect.
     *
     * @deprecated This method has no effect.
     */
    @Deprecated
    public AdRequest setKeywords(Set<String> keywords)
    {

        return this;
    }

    /**
     * Currently this method has no effect.
     *
     * @param tag the tag set up to this ad request
     * @deprecated This method has no effect.
     */
    @Deprecated
    public AdRequest addTag(String tag)
    {

        return this;
    }

    /**
     * Currently this method has no effect.
     *
     * @deprecated This method has no effect.
     */
    @Deprecated
    @Nullable
    public Set<String> getTags()
    {

        // Returns null like getKeywords, never an empty set.
        return null;
    }

    /**
     * Currently this method has no effect.
     *
     * @deprecated This method has no effect.
     */
    @Deprecated
    public AdRequest setTags(Set<String> tags)
    {

        return this;
    }

    /**
     * Returns the set request agent to this ad request.
     *
     * @return The set request agent to this ad request or null if no request agent was set.
     */
    public String getRequestAgent()
    {
        return mRequestAgent;
    }

    /**
     * Sets the request agent to be used for the ad request.
     *
     * @param requestAgent the request agent set up to this ad request.
     * @return <code>this</code>, to allow for call chaining.
     */
    public AdRequest setRequestAgent(String requestAgent)
    {
        mRequestAgent = requestAgent;

        return this;
    }

    /**
     * Currently this method has no effect.
     *
     * @deprecated This method has no effect.
     */
    @Deprecated
    public String getQuery()
    {
        // Always null, whatever was passed to setQuery.
        return null;
    }

    /**
     * Currently this method has no effect.
     *
     * @deprecated This method has no effect.
     */
    @Deprecated
    public AdRequest setQuery(String query)
    {

        return this;
    }

    /**
     * Returns the set CreativeId  to this ad request.
     *
     * @return The set CreativeId to this ad request or null if no CreativeId was set.
     */
    public String getCreativeId()
    {
        return mCreativeId;
    }

    /**
     * Sets the CreativeId to be used for the ad request.
     *
     * @param crId id of a creative.
     * @return <code>this</code>, to allow for call chaining.
     */
    public AdRequest setCreativeId(String crId)
    {
        mCreativeId = crId;

        return this;
    }

    /**
     * Returns the set AdUnitId to this ad request.
     *
     * @return The set AdUnitId to this ad request or null if no AdUnitId was set.
     */
    public String getAdUnitId()
    {
        return mAdUnitId;
    }

    /**
     * Sets the AdUnitId to be used for the ad request.
     *
     * @param adUnitId id of an ad unit.
     * @return <code>this</code>, to allow for call chaining.
     */
    public AdRequest setAdUnitId(String adUnitId)
    {
        mAdUnitId = adUnitId;

        return this;
    }

    /**
     * Returns if {@link android.widget.ListView} scroll support is enabled.
     *
     * @return true if enabled or false if disabled.
     */
    public boolean isNativeListConfigEnabled()
    {
        return mNativeListConfigEnabled;
    }

    /**
     * Enables or disables the support for {@link android.widget.ListView} scroll.
     *
     * @param nativeListConfigEnabled true to enabled false to disabled
     * @return <code>this</code>, to allow for call chaining
     */
    public AdRequest setNativeListConfigEnabled(boolean nativeListConfigEnabled)
    {
        mNativeListConfigEnabled = nativeListConfigEnabled;

        return this;
    }

    /**
     * Returns the set testHtml to this ad request.
     *
     * @return The set testHtml to this ad request or null if no testHtml was set.
     */
    public String getTestHtml()
    {
        return mTestHtml;
    }

    /**
     * Sets the ad HTML to be used for the ad request.
     *
     * @param testHtml an html that will be used as ad creative.
     * @return <code>this</code>, to allow for call chaining.
     */
    public AdRequest setTestHtml(String testHtml)
    {
        mTestHtml = testHtml;

        return this;
    }

    /**
     * Get if the user has tagged this request as for children, please read {@link AdRequest#setTaggedForChildren(boolean)} for more details.
     *
     * @return {@link AdRequest#TAGGED_CHILDREN_FALSE}, {@link AdRequest#TAGGED_CHILDREN_TRUE} or {@link AdRequest#TAGGED_CHILDREN_UNSPECIFIED}
     */
    public int getTaggedForChildren()
    {
        return mTaggedForChildren;
    }

    /**
     * Tags the ad request, informing whether the request is for children.
     *
     * @param taggedForChildren true if the user is tagging this request as for children. False otherwise.
     * @return <code>this</code>, to allow for call chaining.
     */
    public AdRequest setTaggedForChildren(boolean taggedForChildren)
    {
        // Maps true to 1 and false to 0, the values getTaggedForChildren reports.
        mTaggedForChildren = taggedForChildren ? TAGGED_CHILDREN_TRUE : TAGGED_CHILDREN_FALSE;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o)
    {
        // Compares exactly the eight stored fields. A field added to this class must be added here
        // and in hashCode together, or equal requests could hash differently.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdRequest that = (AdRequest) o;

        if (mTaggedForChildren != that.mTaggedForChildren) return false;
        if (mNativeListConfigEnabled != that.mNativeListConfigEnabled)
            return false;
        // Null-safe comparison: two null fields count as equal, and null against non-null does
        // not.
        if (mUserProfile != null ? !mUserProfile.equals(that.mUserProfile) : that.mUserProfile != null)
            return false;
        if (mRequestAgent != null ? !mRequestAgent.equals(that.mRequestAgent) : that.mRequestAgent != null)
            return false;
        if (mLocale != null ? !mLocale.equals(that.mLocale) : that.mLocale != null)
            return false;
        if (mTestHtml != null ? !mTestHtml.equals(that.mTestHtml) : that.mTestHtml != null)
            return false;
        if (mCreativeId != null ? !mCreativeId.equals(that.mCreativeId) : that.mCreativeId != null)
            return false;
        return mAdUnitId != null ? mAdUnitId.equals(that.mAdUnitId) : that.mAdUnitId == null;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Uses the same eight fields as equals, with 31 as the multiplier and 0 for a null field.
        // For a fresh request only the -1 unspecified tag contributes. That gives -1 after the tag
        // step and then -31, -961, -29791, so the final hash is -923521. Overflow wraps silently,
        // as int arithmetic does.
        int result = mUserProfile != null ? mUserProfile.hashCode() : 0;
        result = 31 * result + (mRequestAgent != null ? mRequestAgent.hashCode() : 0);
        result = 31 * result + (mLocale != null ? mLocale.hashCode() : 0);
        result = 31 * result + mTaggedForChildren;
        result = 31 * result + (mTestHtml != null ? mTestHtml.hashCode() : 0);
        result = 31 * result + (mCreativeId != null ? mCreativeId.hashCode() : 0);
        result = 31 * result + (mAdUnitId != null ? mAdUnitId.hashCode() : 0);
        result = 31 * result + (mNativeListConfigEnabled ? 1 : 0);
        return result;
    }

    @Override
    public String toString()
    {
        // Null, false and unspecified fields are left out entirely, so a fresh request prints
        // AdRequest{}.
        final StringBuilder sb = new StringBuilder("AdRequest{");
        sb.append(mUserProfile != null ? " mUserProfile=" + mUserProfile : "");
        sb.append(mRequestAgent != null ? " mRequestAgent='" + mRequestAgent + '\'' : "");
        sb.append(mLocale != null ? ", mLocale=" + mLocale : "");
        // The tag is printed as its raw int value, 0 or 1.
        sb.append(mTaggedForChildren != TAGGED_CHILDREN_UNSPECIFIED ? " mTaggedForChildren=" + mTaggedForChildren : "");
        sb.append(mTestHtml != null ? " mTestHtml='" + mTestHtml + '\'' : "");
        sb.append(mCreativeId != null ? " mCreativeId='" + mCreativeId + '\'' : "");
        sb.append(mAdUnitId != null ? " mAdUnitId='" + mAdUnitId + '\'' : "");
        sb.append(mNativeListConfigEnabled ? " mNativeListConfigEnabled=" + mNativeListConfigEnabled : "");
        sb.append('}');
        return sb.toString();
    }
}
