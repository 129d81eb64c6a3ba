package com.mikepenz.a;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

/**
 * Forwards every RecyclerView callback to the field a, so one of the a(...) setters must run
 * before the view uses this adapter.
 */
public abstract class a_2<Item extends f> extends RecyclerView.Adapter implements c<Item> {
    private b_2<Item> a;

    /**
     * Hands this wrapper to the new value through its a(this) call and returns this for chaining.
     */
    public a_2 a(b_2 fastAdapter) {
        this.a = fastAdapter;
        a.a(this);
        return this;
    }

    public a_2 a(c adapterProvider) {
        this.a = adapterProvider.a();
        a.a(this);
        return this;
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        // Observers go to both this adapter and field a; ones registered before a is set are not
        // added to it later.
        super.registerAdapterDataObserver(observer);
        if (a != null) {
            a.registerAdapterDataObserver(observer);
        }
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        if (a != null) {
            a.unregisterAdapterDataObserver(observer);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return a.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return a.getItemId(position);
    }

    @Override
    public b_2<Item> a() {
        return a;
    }

    @Override
    public int getItemCount() {
        return a.getItemCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return a.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        a.onBindViewHolder(viewHolder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position, List payloads) {
        a.onBindViewHolder(viewHolder, position, payloads);
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        a.setHasStableIds(hasStableIds);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        a.onViewRecycled(holder);
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        return a.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        a.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        a.onViewAttachedToWindow(holder);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        a.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        a.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * A null iterable does nothing; items are passed one at a time in iteration order.
     */
    public void a(Iterable<Item> items) {
        if (items != null) {
            for (Item i : items) {
                a(i);
            }
        }
    }

    public void a(Item item) {
        a.a(item);
    }
}
