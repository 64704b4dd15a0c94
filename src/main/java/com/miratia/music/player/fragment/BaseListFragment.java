/*
 * Common base for the list screens. It inflates one shared layout holding a RecyclerView, a
 * loading overlay and a float button, and exposes these views to subclasses as protected fields.
 * Each subclass implements loadData and keeps its running load in disposable, which onDestroyView
 * disposes before the view is torn down. setLoading and showToast are small helpers used on the
 * load and dialog paths.
 */
package com.miratia.music.player.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.miratia.music.player.R;

public abstract class BaseListFragment extends Fragment {

    protected View rootView;
    protected RecyclerView recyclerView;
    protected FrameLayout loadingLayout;
    protected ImageView floatButton;

    /**
     * Only one load is tracked at a time, and it is the one that releaseDisposable and
     * onDestroyView stop.
     */
    protected io.reactivex.disposables.Disposable disposable = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Every subclass shares this layout, so the three lookups below find the same ids on each
        // screen.
        this.rootView = inflater.inflate(R.layout.fragment_common, container, false);

        this.recyclerView = this.rootView.findViewById(R.id.recyclerView);
        this.loadingLayout = this.rootView.findViewById(R.id.loadingLayout);
        this.floatButton = this.rootView.findViewById(R.id.floatBtn);

        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        // The running load is stopped before the view goes away, so its main-thread consumer is
        // not delivered against a torn-down view.
        this.releaseDisposable();
        super.onDestroyView();
    }

    protected void setLoading(boolean isLoading) {
        if ( this.loadingLayout != null )
            this.loadingLayout.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    protected void releaseDisposable() {
        // The isDisposed check makes repeat calls harmless; after a dispose the field is cleared.
        if ( this.disposable != null && !this.disposable.isDisposed() ) {
            this.disposable.dispose();
            this.disposable = null;
        }
    }

    protected void showToast(int resourceId) {
        Toast.makeText(this.getContext(), resourceId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Package-private, so only subclasses in this package can implement it; implementations store
     * their subscription in disposable.
     */
    abstract void loadData();
}
