/*
 * Stand-in for cardslib's CardWithList: a header and one row per child, each row inflated from
 * getChildLayoutId() and filled by setupChildView(ListObject, View). setSwipeable(boolean) only
 * keeps whether the card may be swiped away; this stand-in offers no swiping.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

public abstract class CardWithList extends Card {
    public CardHeader header;
    public List<ListObject> children;
    public boolean swipeable;

    public CardWithList(Context context) {
        super(context);
    }

    /**
     * Here init only stores the header and the children; cardslib's init also adds the header to
     * the card and builds the list's adapter.
     */
    public void init() {
        header = initCardHeader();
        initCard();
        children = initChildren();
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    protected abstract CardHeader initCardHeader();

    protected abstract void initCard();

    protected abstract List<ListObject> initChildren();

    public abstract int getChildLayoutId();

    /**
     * cardslib's setupChildView also receives the row's position and its parent; this one gets
     * only the object and the inflated view.
     */
    public abstract View setupChildView(ListObject object, View view);

    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    /**
     * cardslib's listener also receives the list view, the row view and the position; this one
     * gets only the object.
     */
    public interface OnItemClickListener {
        void onItemClick(ListObject object);
    }

    public static class DefaultListObject implements ListObject {
        protected Card card;
        private OnItemClickListener listener;

        public DefaultListObject(Card card) {
            this.card = card;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return listener;
        }
    }
}
