package com.nornera.android.ads.nativeads.adapters;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.nornera.android.ads.AdRequest;
import com.nornera.android.ads.core.AdsSdk;
import com.nornera.android.ads.nativeads.NativeAdViewMapper;
import com.nornera.android.ads.private_.RecyclerAdapterWrapper;
import com.nornera.android.ads.private_.RecyclerScrollCallback;

import java.lang.ref.WeakReference;

/**
 * Wraps a RecyclerView.Adapter. Ad items use AdViewHolder, and all other holders go to the
 * original adapter with positions mapped to content positions.
 */
public class NativeAdRecyclerAdapter
    extends RecyclerView.Adapter
{

  // The RecyclerView that displays this adapter.
  private WeakReference<RecyclerView> mRecyclerViewRef;
  // The Scroll Listener passed to the RecyclerView
  private RecyclerScrollCallback mOnScrollListener = new RecyclerScrollCallback()
  {
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState)
    {
      if (mExternalScrollListener != null)
      {
        mExternalScrollListener.onScrollStateChanged(recyclerView, newState);
      }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy, int firstVisiblePosition,
        int lastVisiblePosition, int itemCount)
    {
      // The visible range is computed by RecyclerScrollCallback and passed to the manager on every
      // scroll.
      mManager.onVisibleRangeChanged(firstVisiblePosition,
          lastVisiblePosition); // Passing offsets to the adapter.

      if (mExternalScrollListener != null)
      {
        // The external listener gets the plain RecyclerView callback, without the visible range.
        mExternalScrollListener.onScrolled(recyclerView, dx, dy);
      }
    }
  };
  // Wrap the given adapter providing ad areas.
  private final NativeAdAdapter mManager;
  // The original (wrapped) internal adapter
  private final RecyclerView.Adapter mOriginalAdapter;
  // External scroll listener utilized for chaining
  private RecyclerView.OnScrollListener mExternalScrollListener;

  // region Constructors

  /**
   * Creates a wrapped Recycler Adapter, providing ads every number items of the original list.
   *
   * @param context
   * @param adapter The original adapter
   * @param layout The ad layout resource id.
   * @param resId The view resource id that defines if the item is an ad.
   * @param mapper Mapper that maps the ad items and views.
   */
  public NativeAdRecyclerAdapter(Context context, RecyclerView.Adapter adapter,
      @LayoutRes int layout, @IdRes int resId, NativeAdViewMapper mapper)
  {
    AdsSdk.Initializer.initialize(context);
    registerDataSetObserver(adapter);
    mOriginalAdapter = adapter;
    mRecyclerViewRef = new WeakReference<>(null);
    mManager = new NativeAdAdapter(context, new RecyclerAdapterWrapper(adapter), layout, resId,
        new NativeAdAdapter.AdInsertListener()
        {
          @Override
          public void onAdInserted(int position)
          {
            // Unlike the ListView adapter, RecyclerView is told about the single inserted
            // position.
            notifyItemInserted(position);
          }
        }, mapper);
  }

  /**
   * Creates a wrapped Recycler Adapter, providing ads every number items of the original list.
   *
   * @param context
   * @param adapter The original adapter
   * @param layout The ad layout resource id.
   */
  public NativeAdRecyclerAdapter(Context context, RecyclerView.Adapter adapter,
      @LayoutRes int layout)
  {
    this(context, adapter, layout, -1, null);
  }

  /**
   * Creates a wrapped Recycler Adapter, providing ads every number items of the original list.
   *
   * @param context
   * @param adapter The original adapter
   * @param layout The ad layout resource id.
   * @param mapper Mapper that maps the ad items and views.
   */
  public NativeAdRecyclerAdapter(Context context, RecyclerView.Adapter adapter,
      @LayoutRes int layout, NativeAdViewMapper mapper)
  {
    this(context, adapter, layout, -1, mapper);
  }

  /**
   * Creates a wrapped Recycler Adapter, providing ads every number items of the original list.
   *
   * @param context
   * @param adapter The original adapter
   * @param layout The ad layout resource id.
   * @param resId The view resource id that defines if the item is an ad.
   */
  public NativeAdRecyclerAdapter(Context context, RecyclerView.Adapter adapter,
      @LayoutRes int layout, @IdRes int resId)
  {
    this(context, adapter, layout, resId, null);
  }

  // endregion Constructors

  // region API Methods

  /**
   * Load Ads for that adapter, using the adRequest as template.
   */
  public void loadAds(AdRequest adRequest)
  {
    mManager.loadAds(adRequest);
  }

  // endregion API Methods

  private void registerDataSetObserver(final RecyclerView.Adapter adapter)
  {
    adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
    {
      @Override
      public void onChanged()
      {
        notifyDataSetChanged();
      }

      @Override
      public void onItemRangeChanged(int positionStart, int itemCount)
      {
        // Content positions from the wrapped adapter are converted with getAdjustedPosition before
        // notifying. The range runs to the last changed item, so it also spans the ads inside it.
        int start = getAdjustedPosition(positionStart);
        notifyItemRangeChanged(start, getAdjustedPosition(positionStart + itemCount - 1) - start + 1);
      }

      @Override
      public void onItemRangeChanged(int positionStart, int itemCount, Object payload)
      {
        int start = getAdjustedPosition(positionStart);
        notifyItemRangeChanged(start, getAdjustedPosition(positionStart + itemCount - 1) - start + 1, payload);
      }

      @Override
      public void onItemRangeInserted(int positionStart, int itemCount)
      {
        // Ads keep their slots while content shifts around them, so, as for moves, the whole data
        // set is refreshed.
        notifyDataSetChanged();
      }

      @Override
      public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount)
      {
        // Moves are not converted. The whole data set is refreshed instead.
        notifyDataSetChanged();
      }

      @Override
      public void onItemRangeRemoved(int positionStart, int itemCount)
      {
        notifyDataSetChanged();
      }
    });
  }

  // region Adapter methods

  @Override
  public int getItemCount()
  {
    return mManager.getTotalItemCount();
  }

  @Override
  public int getItemViewType(int position)
  {
    return mManager.getItemViewType(position);
  }

  @Override
  public long getItemId(int position)
  {
    return mManager.getItemId(position);
  }

  /**
   * Sets an additional listener to tasks in the scroll that is not related with ad loading.
   *
   * @param l the additional OnScrollListener
   */
  public void setOnScrollListener(RecyclerView.OnScrollListener l)
  {
    mExternalScrollListener = l;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    updateRecyclerViewInstance(parent);

    RecyclerView.ViewHolder holder;
    // Ad view types are recognized by the manager. Any other type is created by the original
    // adapter.
    if (mManager.isAdViewType(viewType))
    {
      NativeAdAdapter.ItemViewHolder adHolder = mManager.createViewHolder(
          mManager.createView(parent));
      holder = new AdViewHolder(adHolder);
    }
    else
    {
      holder = mOriginalAdapter.onCreateViewHolder(parent, viewType);
    }
    return holder;
  }

  private void updateRecyclerViewInstance(ViewGroup parent)
  {
    // Added once, on the first holder creation. addOnScrollListener keeps other listeners on the
    // RecyclerView registered.
    if (mRecyclerViewRef.get() == null && parent instanceof RecyclerView)
    {
      RecyclerView recyclerView = (RecyclerView) parent;
      recyclerView.addOnScrollListener(mOnScrollListener);
      mRecyclerViewRef = new WeakReference<>(recyclerView);
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
  {
    // Only AdViewHolder marks an ad item. Every other holder belongs to the original adapter and
    // is bound at its content position.
    if (holder instanceof AdViewHolder)
    {
      NativeAdAdapter.ItemViewHolder adHolder = ((AdViewHolder) holder).getAdItemHolder();
      mManager.onBindViewHolder(adHolder, position);
    }
    else
    {
      mOriginalAdapter.onBindViewHolder(holder, mManager.toContentPosition(position));
    }
  }

  @Override
  public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder)
  {
    // Holders from the original adapter go back to it, so its recycle and attach hooks still run.
    // Ad holders get the default behavior.
    return holder instanceof AdViewHolder ?
        super.onFailedToRecycleView(holder) :
        mOriginalAdapter.onFailedToRecycleView(holder);
  }

  @Override
  public void onViewAttachedToWindow(RecyclerView.ViewHolder holder)
  {
    if (holder instanceof AdViewHolder)
    {
      super.onViewAttachedToWindow(holder);
    }
    else
    {
      mOriginalAdapter.onViewAttachedToWindow(holder);
    }
  }

  @Override
  public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder)
  {
    if (holder instanceof AdViewHolder)
    {
      super.onViewDetachedFromWindow(holder);
    }
    else
    {
      mOriginalAdapter.onViewDetachedFromWindow(holder);
    }
  }

  @Override
  public void onViewRecycled(RecyclerView.ViewHolder holder)
  {
    if (holder instanceof AdViewHolder)
    {
      super.onViewRecycled(holder);
    }
    else
    {
      mOriginalAdapter.onViewRecycled(holder);
    }
  }

  // endregion Adapter methods

  // region Utils methods

  /**
   * Gets the adjusted position when the original adapter contains N items, and you want to know how
   * many items will be displayed.
   *
   * @param contentPosition
   * @return the calculated position if ads will be placed
   */
  public int getAdjustedPosition(int contentPosition)
  {
    return mManager.getNextContentPosition(contentPosition);
  }

  // endregion Utils methods

  /**
   * Destroys NativeRecyclerAdapter data and actions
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
  public RecyclerView.Adapter getOriginalAdapter()
  {
    return mOriginalAdapter;
  }

  /**
   * Lets NativeAdAdapter's ItemViewHolder work as a RecyclerView holder, using the same item view.
   */
  private class AdViewHolder
      extends RecyclerView.ViewHolder
  {

    /**
     * An special view holder created for the wrapping process
     */
    private final NativeAdAdapter.ItemViewHolder adItemHolder;

    public AdViewHolder(NativeAdAdapter.ItemViewHolder itemHolder)
    {
      super(itemHolder.getView());
      this.adItemHolder = itemHolder;
    }

    /**
     * Get the wrapped ad item holder
     *
     * @return the wrapped ad item holder
     */
    public NativeAdAdapter.ItemViewHolder getAdItemHolder()
    {
      return adItemHolder;
    }
  }
}
