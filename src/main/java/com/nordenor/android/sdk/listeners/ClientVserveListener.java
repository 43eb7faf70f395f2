/*
 * Turns a Vserv ad object into a child of the client view's new container. An image ad becomes an
 * ImageView holding its bitmap, and a text ad becomes a TextView. A click goes to the ad of the
 * old VservView when that ad has an action. The received report is always made, even when building
 * the view throws, since the error is only logged. A failure is reported directly.
 */
package com.nordenor.android.sdk.listeners;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordenor.android.sdk.type.AdNetwork;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.nordenor.android.sdk.view.VservView;

import mobi.vserv.android.inappadengine.VservAd;
import mobi.vserv.android.inappadengine.VservAdListener;

public class ClientVserveListener extends AbstractListener implements VservAdListener {

    private final AbstractAdClientView adClientView;

    public ClientVserveListener(AbstractAdClientView adClientView) {
        super(AdNetwork.VSERV_SDK);
        this.adClientView = adClientView;
    }

    @Override
    public void vservAdReceived(Object adObject) {

        try {
            // Any other type string adds nothing. An object that is not a VservAd throws
            // ClassCastException, which the catch below logs.
            if (((VservAd) adObject).getAdType().equals("image")) {

                Bitmap bitmap = (Bitmap) (((VservAd) adObject).getAd());
                ImageView imageView = new ImageView(adClientView.getContext());
                imageView.setImageBitmap(bitmap);
                // Without a new view there is no container, so the view just built is thrown away.
                if (adClientView.getNewView() != null) {
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The handler reads the ad from getOldView when the click happens, not
                            // from adObject. So the old view must be a VservView at that time.
                            if (((VservView) adClientView.getOldView()).getAd().hasAction) {
                                ((VservView) adClientView.getOldView()).getAd().handleAdAction();
                            }
                        }
                    });
                    // FILL_PARENT stretches the image over the whole container. The text view
                    // below is added with default layout parameters.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.FILL_PARENT);
                    ((ViewGroup) adClientView.getNewView()).addView(imageView, params);
                }

            } else if (((VservAd) adObject).getAdType().equals("text")) {
                String textData = (String) (((VservAd) adObject).getAd());
                TextView textView = new TextView(adClientView.getContext());
                textView.setText(textData);
                if (adClientView.getNewView() != null) {
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (((VservView) adClientView.getOldView()).getAd().hasAction) {
                                ((VservView) adClientView.getOldView()).getAd().handleAdAction();
                            }
                        }
                    });
                    ((ViewGroup) adClientView.getNewView()).addView(textView);
                }

            }
        } catch (Exception e) {
            Log.e("AdClientSDK", "Error while preparing Vserv ad");
        }

        onReceivedAd(adClientView);
    }

    @Override
    public void vservAdFailed(Object adObject) {
        onFailedToReceiveAd(adClientView);
    }

}
