package com.calribex.gorgon.sdk.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import unnamed.AdData;
import unnamed.AppLogger;

/**
 * A full-size image button that opens the ad's click URL. It starts at alpha 0, so it stays
 * invisible until the caller changes that.
 */
public class GorgonWidgetView extends FrameLayout {

    protected Context context;
    protected WeakReference<ClickEventListener> clickEventListener;

    protected AdData ad;
    protected ImageView imageView;

    public GorgonWidgetView(@NonNull Context context) {
        super(context);
        setUp(context);
    }

    public GorgonWidgetView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setUp(context);
    }

    public GorgonWidgetView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp(context);
    }

    protected void setUp(Context context) {

        // Each view keeps its own context, which lives no longer than the view itself.
        this.context = context;
        // Clearing first keeps exactly one child, the image button.
        if (getChildCount() != 0) removeAllViews();

        imageView = new ImageButton(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        addView(imageView);

        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ad == null) {
                    AppLogger.log(getClass(), "Unable to process BANNER click due to null ad}");
                    return;
                }
                // The click URL is always opened before the listener is told about the click. A
                // context that is not an Activity needs a new task to start it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getClickUrl()));
                if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

                // The listener is held weakly, so one with no other reference may be collected and
                // then gets no callback, also if it is collected before the callback runs. The
                // callback is posted to this view's UI thread, so any context works.
                if (clickEventListener != null && clickEventListener.get() != null && context != null)
                    post(new Runnable() {
                        @Override
                        public void run() {
                            ClickEventListener listener = clickEventListener.get();
                            if (listener != null) listener.onEvent();
                        }
                    });
            }
        });

        setAlpha(0f);
    }

    /**
     * Outside click and touch listeners are refused and only logged; setOnClickEventListener is
     * the way to hear clicks.
     */
    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        AppLogger.log(getClass(), "Please Implement 'setOnClickEventListener' for click callbacks");
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        AppLogger.log(getClass(), "Please Implement 'setOnClickEventListener' for click callbacks");
    }

    public void setOnClickEventListener(ClickEventListener clickEventListener) {
        this.clickEventListener = new WeakReference<>(clickEventListener);
    }

    public interface ClickEventListener {
        void onEvent();
    }
}
