/*
 * A full-screen floating window that lists image files in a vertical RecyclerView and opens and
 * closes with a scale animation. Callers fill it with setImageList and reveal it with showAt from
 * a chosen point. A tap on any row, or a Back key release, runs onClick, which shrinks the window
 * away with dismiss and empties the list. The adapter reads the shared imageList on each bind and
 * loads each path through Picasso.
 */
package me.galnetra.android.longscreenshot.scroll;

import android.animation.Animator;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.galnetra.android.longscreenshot.helper.DisplayUtils;
import me.galnetra.android.stitchcraft.free.R;

/**
 * Show large picture preview. Also in a window.
 */

public class LargePreviewLayout extends FloatingFrameLayout implements View.OnClickListener {
    /**
     * Owned copy of the paths; setImageList replaces its contents, so the adapter reads this list
     * and not the caller's.
     */
    private final List<String> imageList = new ArrayList<>();
    private LayoutInflater inflater;
    @Bind(R.id.recycler_view) RecyclerView mRecyclerView;
    private LargePreviewAdapter adapter;

    public LargePreviewLayout(Context context) {
        super(context);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        setImageList(Collections.<String>emptyList());
    }

    @Override
    protected int getWindowFlags() {
        // FLAG_NOT_TOUCH_MODAL lets touches outside this window's bounds reach the windows behind
        // it, and FLAG_LAYOUT_IN_SCREEN lays the window out against the whole screen.
        return WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager
                .LayoutParams.FLAG_NOT_TOUCH_MODAL;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed and closes the preview the same way a click does, once, on release. All
        // other keys take the normal dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // onClick ignores its argument, so any view can be passed here.
                onClick(mRecyclerView);
            }
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Grows the window from scale 0 to 1 over 225 ms around the pivot (x, y), given in this view's
     * own coordinates, so it seems to open from that point.
     */
    public void showAt(int x, int y) {
        setVisibility(View.VISIBLE);
        setScaleX(0);
        setScaleY(0);

        setPivotX(x);
        setPivotY(y);
        // The listener is cleared because animate() reuses one animator per view; a listener left
        // over from dismiss would set GONE when this grow ends.
        animate().scaleX(1).scaleY(1)
                 .setDuration(225)
                 .setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator())
                 .setListener(null)
                 .start();
    }

    public void dismiss() {
        // Starts the shrink from full size even if a show is still running, then scales to 0 over
        // 225 ms; both the end and the cancel path leave the view at scale 0 and GONE.
        setScaleX(1);
        setScaleY(1);
        clearAnimation();

        animate().scaleX(0).scaleY(0)
                 .setDuration(225)
                 .setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator())
                 .setListener(new Animator.AnimatorListener() {
                     @Override
                     public void onAnimationStart(Animator animation) {

                     }

                     @Override
                     public void onAnimationEnd(Animator animation) {
                         setScaleX(0);
                         setScaleY(0);
                         setVisibility(View.GONE);
                     }

                     @Override
                     public void onAnimationCancel(Animator animation) {
                         setScaleX(0);
                         setScaleY(0);
                         setVisibility(View.GONE);
                     }

                     @Override
                     public void onAnimationRepeat(Animator animation) {

                     }
                 })
                 .start();
    }

    @Override
    protected void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Inflate before ButterKnife.bind so that recycler_view exists to bind; the inflater and
        // adapter must be set before the RecyclerView asks for its first row.
        inflate(context, R.layout.large_preview, this);
        setBackgroundColor(ContextCompat.getColor(context, R.color.alpha_gray_darker));
        ButterKnife.bind(this);

        inflater = LayoutInflater.from(context);
        adapter = new LargePreviewAdapter();
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
    }

    /**
     * An empty list clears the preview; notifyDataSetChanged redraws every row from the new
     * contents.
     */
    public void setImageList(List<String> data) {
        imageList.clear();
        imageList.addAll(data);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected int getFloatWidth() {
        return DisplayUtils.getScreenWidth();
    }

    @Override
    protected int getFloatHeight() {
        return DisplayUtils.getScreenHeight();
    }

    class VHItem extends RecyclerView.ViewHolder {
        @Bind(R.id.image) ImageView mImageView;

        public VHItem(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Each row is one path from imageList, loaded from a File by Picasso into the row's image, and
     * each row's click goes to this layout's onClick.
     */
    private class LargePreviewAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = inflater.inflate(R.layout.preview_image_item, parent, false);
            view.setOnClickListener(LargePreviewLayout.this);
            return new VHItem(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final VHItem vh = (VHItem) holder;
            Picasso.with(getContext())
              .load(new File(imageList.get(position)))
              .into(vh.mImageView);
        }

        @Override
        public int getItemCount() {
            return imageList.size();
        }
    }
}
