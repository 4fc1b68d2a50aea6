/*
 * Stand-in for cardslib's CardViewNative: a vertical view that shows a CardWithList's header and
 * one inflated row per child, and hands a row tap to that child's listener.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.prototypes.CardWithList;

public class CardViewNative extends LinearLayout {
    private Card card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
        removeAllViews();
        // cardslib shows any Card, but this stub casts to CardWithList, so a plain Card throws
        // ClassCastException here.
        CardWithList list = (CardWithList) card;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (list.header != null) {
            View header = inflater.inflate(list.header.layoutId, this, false);
            list.header.setupInnerViewElements(header);
            addView(header);
        }
        for (final CardWithList.ListObject child : list.children) {
            View row = list.setupChildView(child, inflater.inflate(list.getChildLayoutId(), this, false));
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (child.getOnItemClickListener() != null) {
                        child.getOnItemClickListener().onItemClick(child);
                    }
                }
            });
            addView(row);
        }
    }

    public void replaceCard(Card card) {
        setCard(card);
    }
}
