package com.nornera.android.ads.nativeads.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.nornera.android.ads.AdRequest;
import com.nornera.android.ads.core.AdsSdk;
import com.nornera.android.ads.nativeads.NativeAdViewMapper;
import com.nornera.android.ads.private_.ListAdapterWrapper;

import java.lang.ref.WeakReference;

/**
 * Wraps a BaseAdapter and mixes in ad rows managed by NativeAdAdapter. Every row position is
 * either an ad slot or is mapped through toContentPosition to a row of the original adapter.
 */
public class NativeAdListAdapter
    extends BaseAdapter
{

  // The ListView that displays this adapter.
  private WeakReference<ListView> mListViewRef;
  // The Scroll Listener passed to the ListView
  private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener()
  {
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
      if (mExternalScrollListener != null)
      {
        mExternalScrollListener.onScrollStateChanged(view, scrollState);
      }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
        int totalItemCount)
    {
      // ListView reports the first visible index and a count. For example, first 10 and count 5
      // give the visible range 10 to 14.
      mManager.onVisibleRangeChanged(firstVisibleItem,
          firstVisibleItem + visibleItemCount - 1); // Passing offsets to the adapter.

      if (mExternalScrollListener != null)
      {
        mExternalScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
      }
    }
  };
  // Wrap the given adapter providing ad areas.
  private final NativeAdAdapter mManager;
  // The original (wrapped) adapter
  private final BaseAdapter mOriginalAdapter;
  // External scroll listener utilized for chaining
  private AbsListView.OnScrollListener mExternalScrollListener;

  // region Constructors

  /**
   * Creates a wrapped BaseAdapter, providing ads every number items of the original list.
   *
   * @param context
   * @param adapter The original adapter
   * @param layout The ad layout resource id.
   * @param resId The ad view id.
   * @param mapper Mapper that maps the ad items and views.
   * @see #NativeAdListAdapter(Context, BaseAdapter, int, int)
   */
  public NativeAdListAdapter(Context context,
      BaseAdapter adapter,
      @LayoutRes int layout,
      @IdRes int resId,
      NativeAdViewMapper mapper)
  {
    // The SDK is initialized before the manager is created.
    AdsSdk.Initializer.initialize(context);
    // Passes the wrapped adapter's change and invalidate events on to this adapter, so the list
    // refreshes.
    registerDataSetObserver(adapter);
    mOriginalAdapter = adapter;
    // Stays empty until getView sees a ListView parent.
    mListViewRef = new WeakReference<>(null);
    mManager = new NativeAdAdapter(context, new ListAdapterWrapper(adapter), layout, resId,
        new NativeAdAdapter.AdInsertListener()
        {
          @Override
          public void onAdInserted(int position)
          {
            // ListView has no notification for a single item, so each inserted ad refreshes the
            // whole list.
            notifyDataSetChanged();
          }
        }, mapper);
  }

  /**
   * Creates a wrapped BaseAdapter, providing ads every number items of the original list. Defining
   * the ad layout resource id, the intervals and number of ads will rely on the configuration
   * files.
   *
   * @param context
   * @param adapter The original adapter
   * @param layout The ad layout resource id.
   * @see #NativeAdListAdapter(Context, BaseAdapter, int, int)
   */
  public NativeAdListAdapter(Context context, BaseAdapter adapter, @LayoutRes int layout)
  {
    this(context, adapter, layout, -1, null);
  }

  /**
   * Creates a wrapped BaseAdapter, providing ads every number items of the original list. Defining
   * the ad layout resource id, the intervals and number of ads will rely on the configuration
   * files.
   *
   * @param context
   * @param adapter The original adapter
   * @param layout The ad layout resource id.
   * @param mapper Mapper that maps the ad items and views.
   * @see #NativeAdListAdapter(Context, BaseAdapter, int, int)
   */
  public NativeAdListAdapter(Context context,
      BaseAdapter adapter,
      @LayoutRes int layout,
      NativeAdViewMapper mapper)
  {
    this(context, adapter, layout, -1, mapper);
  }

  /**
   * Creates a wrapped BaseAdapter, providing ads every number items of the original list, being the
   * view resource id that defines if the item is an ad or not.
   *
   * @param context
   * @param adapter The original adapter
   * @param layout The ad layout resource id.
   * @param resId The ad view id.
   * @see #NativeAdListAdapter(Context, BaseAdapter, int)
   */
  public NativeAdListAdapter(Context context,
      BaseAdapter adapter,
      @LayoutRes int layout,
      @IdRes int resId)
  {
    this(context, adapter, layout, resId, null);
  }

  // endregion Constructors

  // region API methods

  /**
   * Load Ads for that adapter, using the adRequest as template.
   */
  public void loadAds(AdRequest adRequest)
  {
    mManager.loadAds(adRequest);
  }

  // endregion API methods

  private void registerDataSetObserver(final BaseAdapter adapter)
  {
    adapter.registerDataSetObserver(new DataSetObserver()
    {
      @Override
      public void onChanged()
      {
        notifyDataSetChanged();
      }

      @Override
      public void onInvalidated()
      {
        notifyDataSetInvalidated();
      }
    });
  }

  // region Adapter methods

  @Override
  public int getCount()
  {
    return mManager.getTotalItemCount();
  }

  @Override
  public int getViewTypeCount()
  {
    return mManager.getCount();
  }

  @Override
  public int getItemViewType(int position)
  {
    return mManager.getItemViewType(position);
  }

  @Override
  public Object getItem(int position)
  {
    return mManager.getItem(position);
  }

  @Override
  public long getItemId(int position)
  {
    return mManager.getItemId(position);
  }

  @Override
  public boolean areAllItemsEnabled()
  {
    return mOriginalAdapter.areAllItemsEnabled();
  }

  @Override
  public boolean hasStableIds()
  {
    return mOriginalAdapter.hasStableIds();
  }

  @Override
  public boolean isEnabled(int position)
  {
    // Ad rows are always enabled. Content rows use the original adapter's answer at the mapped
    // position.
    return mManager.hasAdAt(position) ||
        mOriginalAdapter.isEnabled(mManager.toContentPosition(position));
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    // The scroll listener is attached here rather than in the constructor, because the ListView is
    // only known once it asks for views.
    updateListViewInstance(parent);
    return mManager.hasAdAt(position) ?
        getAdItemView(position, convertView, parent) :
        mOriginalAdapter.getView(mManager.toContentPosition(position), convertView, parent);
  }

  // endregion Adapter methods

  // region Private methods

  private void updateListViewInstance(ViewGroup parent)
  {
    // Attached only once. setOnScrollListener replaces any listener already set on the ListView,
    // so extra listeners must go through this class's setOnScrollListener.
    if (mListViewRef.get() == null && parent instanceof ListView)
    {
      ListView listView = (ListView) parent;
      mListViewRef = new WeakReference<>(listView);
      listView.setOnScrollListener(mOnScrollListener);
    }
  }

  private View getAdItemView(int position, View convertView, ViewGroup parent)
  {
    // A recycled view is reused only if it carries an ItemViewHolder tag. Views from the original
    // adapter fail this check, so a new ad view is created.
    if (convertView == null || convertView.getTag() == null ||
        !(convertView.getTag() instanceof NativeAdAdapter.ItemViewHolder))
    {
      convertView = mManager.createView(parent); // Creating the view
      convertView.setTag(mManager.createViewHolder(convertView)); // Assigning the view holder to the view
    }
    mManager.onBindViewHolder((NativeAdAdapter.ItemViewHolder) convertView.getTag(),
        position); // Binding the obtained view holder
    return convertView;
  }

  // endregion Private methods

  // region Utils methods

  /**
   * Gets the adjusted position when the original adapter contains N items, and you want to know how
   * many items will be displayed.
   *
   * @param contentPosition the original position (relative to the original adapter)
   * @return the adjusted position if ads will be placed
   */
  public int getAdjustedPosition(int contentPosition)
  {
    return mManager.getNextContentPosition(contentPosition);
  }

  // endregion Utils methods

  /**
   * Sets an additional listener to tasks in the scroll that is not related with ad loading.
   *
   * @param l the additional AbsListView.onScrollListener
   */
  public void setOnScrollListener(final AbsListView.OnScrollListener l)
  {
    // Called after the ad handling on every scroll event. Passing null removes it.
    mExternalScrollListener = l;
  }

  /**
   * Destroys NativeAdAdapter data and actions
   */
  public void destroy()
  {
    mManager.destroy();
  }

  /**
   * Get the internal original adapter
   *
   * @return the internal original adapter
   */
  public BaseAdapter getOriginalAdapter()
  {
    return mOriginalAdapter;
  }
}
