/*
 * Stand-in for cardslib's CardHeader: a title and the layout that CardViewNative inflates for it.
 * setupInnerViewElements(View) fills the inflated layout; subclasses override it.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

public class CardHeader {
    protected Context mContext;
    public int layoutId;
    public String mTitle;

    public CardHeader(Context context, int layoutId) {
        this.mContext = context;
        this.layoutId = layoutId;
    }

    /**
     * Takes only the view, where cardslib passes the parent and the view, and its empty body never
     * writes mTitle, which cardslib's default puts into its title text view.
     */
    public void setupInnerViewElements(View view) {
    }
}
