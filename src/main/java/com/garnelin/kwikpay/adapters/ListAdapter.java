/*
 * Base for list adapters whose items are ListInterface values held in one list that backs count,
 * item and id. New data enters through update, which also gives the full list to any attached
 * ListFilter; that filter sends its narrowed result back through updateFromFilter. Both paths end
 * in notifyDataSetChanged, which then calls onComplete on every registered Listener.
 */
package com.garnelin.kwikpay.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.garnelin.kwikpay.interfaces.ListInterface;

import java.util.ArrayList;
import java.util.List;

public abstract class ListAdapter<T extends ListInterface> extends BaseAdapter implements Filterable {

    /**
     * Static, so each new adapter overwrites it with the inflater of its own activity.
     */
    protected static LayoutInflater _inflater;
    protected Activity _activity;
    protected ListFilter<T> filter;
    protected List<T> _data = new ArrayList<>();
    protected int _LayoutView;
    protected ArrayList<Listener> listeners = new ArrayList<>();

    protected ListAdapter(Activity activity, int layoutView) {
        super();
        _activity = activity;
        _LayoutView = layoutView;
        _inflater = (LayoutInflater) _activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    public void update(List<T> data) {
        Log.i("DATA-IN", "" + data.size());
        _data = data;
        {
            // The filter gets the same list as its unfiltered source, so later filtering starts
            // from this full data.
            if (this.filter != null) this.filter.setData(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Listeners hear onComplete after every refresh, whether it came from update or from a
        // filter result.
        Complete();
    }

    @Override
    public int getCount() {
        return _data.size();
    }

    @Override
    public Object getItem(int position) {
        return _data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from each item's getID rather than from its position.
        return _data.get(position).getID();
    }

    public void setListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    protected void Complete() {
        for (int i = 0; i < listeners.size(); i++) listeners.get(i).onComplete();
    }

    protected void Start() {
        for (int i = 0; i < listeners.size(); i++) listeners.get(i).onStart();
    }

    protected void Update(int start) {
        for (int i = 0; i < listeners.size(); i++) listeners.get(i).onUpdate(start);
    }

    public void addFilter(ListFilter<T> filter) {
        this.filter = filter;
        // The back-link lets the filter deliver its results to updateFromFilter.
        this.filter.setAdapter(this);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    public void updateFromFilter(List<?> data) {
        _data = (List<T>) data;
        notifyDataSetChanged();
    }

    public interface Listener {
        void onStart();

        void onComplete();

        void onUpdate(int start);
    }
}
