/*
 * Fragment base class whose onCreateView inflates the subclass's layout, then calls initViews and
 * bindData on the root in that order; onAttach keeps the host activity for subclasses.
 */
package com.norledor.base.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {

    protected Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(getLayoutId(), container, false);
        initViews(rootView);
        bindData(rootView);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    protected abstract int getLayoutId();

    protected abstract void initViews(View rootView);

    protected abstract void bindData(View rootView);
}
