// Stand-in for the AdinCube banner: an empty view that loads no ad.
package com.adincube.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class BannerView extends View {
    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void load() {
    }

    public void destroy() {
    }
}
