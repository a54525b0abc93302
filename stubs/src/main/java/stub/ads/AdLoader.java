// A stand-in for the ad service: no ads are fetched; every ad slot shows a plain grey placeholder.
package stub.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdLoader {
    private final Context context;

    public AdLoader(Context context) {
        this.context = context;
    }

    /** A fixed-height placeholder reading "Ad" for one ad slot. */
    public View getAdView(ViewGroup parent) {
        TextView view = new TextView(parent.getContext());
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.LTGRAY);
        int height = (int) (60 * context.getResources().getDisplayMetrics().density);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return view;
    }

    /**
     * An empty body: no ad is ever requested, so every slot keeps the grey placeholder from
     * getAdView.
     */
    public void requestAd() {
    }
}
