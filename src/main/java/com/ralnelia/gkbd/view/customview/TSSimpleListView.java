/*
 * A ListView whose rows come from an ItemProvider and whose divider, scroll and click handling
 * come from a ListController, both supplied through bind. An inner adapter forwards each
 * BaseAdapter call to the provider, reading the provider and controller fields on every call, so a
 * later bind takes effect as soon as refresh runs. The divider is a ClippedColorDrawable inset by
 * dividerPadding.
 */
package com.ralnelia.gkbd.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ralnelia.gkbd.util.ClippedColorDrawable;

public class TSSimpleListView extends ListView
{
    /**
     * Kept so that a divider created later in bind gets the same inset.
     */
    protected int dividerPadding = 0;
    protected ClippedColorDrawable divider;
    protected SimpleListAdapter adapter;
    protected ItemProvider provider;
    protected ListController controller;
    protected int viewId;

    public TSSimpleListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Scroll state changes go to the controller, and the visible rows are redrawn once
        // scrolling stops.
        setOnScrollListener(new OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                    if(controller != null)
                    {
                        controller.onScrollStateChanged2(TSSimpleListView.this, scrollState);
                    }
                    if(scrollState == OnScrollListener.SCROLL_STATE_IDLE)
                        invalidateViews();
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                {
                }
            });
    }

    public void setDividerPadding(int width)
    {
        // Applies immediately if a divider exists; otherwise bind applies it when it creates one.
        this.dividerPadding = width;
        if(divider != null)
            divider.setInset(dividerPadding);
    }

    public void bind(ItemProvider provider, ListController controller)
    {
        // bind can be called again to swap the provider or controller; the adapter and click
        // listener are created only the first time.
        this.provider = provider;
        this.controller = controller;
        if(adapter == null)
        {
            adapter = new SimpleListAdapter(this);
            setAdapter(adapter);
            setOnItemClickListener(adapter);
        }
        // Divider settings change only when a controller is given, and the height is at least 1.
        if(controller != null)
        {
            int color = controller.getDividerColor(this);
            int height = controller.getDividerHeight(this);
            if(height < 1)
                height = 1;
            if(divider == null)
            {
                divider = new ClippedColorDrawable(color);
                divider.setInset(dividerPadding);
                setDivider(divider);
            }
            else
            {
                divider.setColor(color);
                setDivider(divider);
            }
            // Set after setDivider, because ListView takes the divider height from the drawable
            // whenever a divider is set.
            setDividerHeight(height);
        }
        refresh();
    }

    public int getViewID()
    {
        return viewId;
    }

    public void setViewID(int value)
    {
        viewId = value;
    }

    public void refresh()
    {
        // Tells the adapter to re-read the count and rows from the provider, then redraws the
        // visible rows.
        if(adapter != null)
            adapter.notifyDataSetChanged();
        invalidateViews();
    }

    /**
     * Each method receives the list itself, and its getViewID value can tell lists apart.
     */
    public interface ItemProvider
    {
        public int getCount2(TSSimpleListView view);

        public Object getItem2(TSSimpleListView view, int position);

        public View getView2(TSSimpleListView view, int position, View convertView);

        public boolean isEnabled2(TSSimpleListView view, int position);
    }

    public interface ListController
    {
        public int getDividerColor(TSSimpleListView view);

        public int getDividerHeight(TSSimpleListView view);

        public void onScrollStateChanged2(TSSimpleListView view, int scrollState);

        public void onItemClick2(TSSimpleListView view, int position);
    }

    /**
     * Any exception from the provider or controller is swallowed. Failures give 0 items, a null
     * item, a reused or blank view, or a disabled row.
     */
    class SimpleListAdapter extends BaseAdapter implements OnItemClickListener
    {
        TSSimpleListView owner;

        public SimpleListAdapter(TSSimpleListView owner)
        {
            this.owner = owner;
        }

        @Override
        public int getCount()
        {
            try
            {
                return provider.getCount2(owner);
            }
            catch (Exception e)
            {
                return 0;
            }
        }

        @Override
        public Object getItem(int position)
        {
            try
            {
                return provider.getItem2(owner, position);
            }
            catch (Exception e)
            {
                return null;
            }
        }

        @Override
        public long getItemId(int position)
        {
            // The position is used as the id, so ids change when rows move.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = null;
            try
            {
                v = provider.getView2(owner, position, convertView);
            }
            catch (Exception e)
            {
                v = convertView != null ? convertView : new View(parent.getContext());
            }
            // When the provider throws, the recycled view or a blank view is returned as the
            // row view.
            return v;
        }

        @Override
        public boolean isEnabled(int position)
        {
            try
            {
                return provider.isEnabled2(owner, position);
            }
            catch (Exception e)
            {
                return false;
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            try
            {
                controller.onItemClick2(owner, position);
            }
            catch (Exception e)
            {
            }
            // All visible rows are redrawn after every click, including when the controller threw.
            owner.invalidateViews();
        }
    }
}
