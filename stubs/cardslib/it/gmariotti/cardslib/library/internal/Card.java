/*
 * Stand-in for cardslib's Card (cardslib is not served by a registry): only what the forum
 * fragments use. A card holds the context it was made with.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

/**
 * cardslib's Card also carries a header, an id and click listeners; this one keeps only the
 * context.
 */
public class Card {
    protected Context mContext;

    public Card(Context context) {
        this.mContext = context;
    }
}
