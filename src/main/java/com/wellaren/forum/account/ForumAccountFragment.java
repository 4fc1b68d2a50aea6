/*
 * Shows a forum module's account screen as two cards, one for the account and one for forum-level
 * entries. Both are built from one shared ForumAccount. When the activity is created,
 * LoadCardsTask loads the forum config and the user if either is absent, rebuilds both cards and
 * fades out the progress bar. The refresh menu item and an activity result with request code 111
 * run that load again. Each card row carries an action string that its click listener turns into
 * an activity launch, or, for sign-out, a confirmation dialog that clears the stored credentials
 * and runs SignOutTask. The options menu shows a search view only when the account allows
 * searching and the host is MainActivity; a submitted query opens ForumSearchActivity.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.BaseFragment;
import com.wellaren.manager.AccountSession;
import com.wellaren.model.forum.ForumAccount;
import com.wellaren.task.BaseAsyncTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.booking.flights.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public final class ForumAccountFragment
extends BaseFragment
implements SearchView.OnCloseListener,
SearchView.OnQueryTextListener {
    /**
     * Application-wide context, cast once in onCreate. Every later method reads the config,
     * session and credential store through it, so it must be set before onCreateView runs.
     */
    protected ApplicationContext appContext;
    /**
     * Read from the ARG_MODULE_ID argument in onActivityCreated and passed to every session call
     * and launched activity that targets this forum.
     */
    protected long moduleId;
    /**
     * Most recent card load. The refresh item checks its status before starting another load,
     * while onActivityResult starts a new one regardless of status.
     */
    private LoadCardsTask loadTask;
    /**
     * Fetched from the session for moduleId. The cards, the menu and the sign-out handler all read
     * and change this same object, so a load that sets its user or config changes what the next
     * card build shows.
     */
    private ForumAccount account;
    /**
     * Both cards start hidden and are shown only once LoadCardsTask has filled them.
     */
    private CardViewNative accountCard;
    private CardViewNative forumCard;
    private SearchView searchView;
    /**
     * Set in onCreateOptionsMenu and collapsed by onQueryTextSubmit, so it is non-null whenever a
     * query can be submitted.
     */
    protected MenuItem searchItem = null;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call Android never invokes onCreateOptionsMenu for this fragment.
        this.setHasOptionsMenu(true);
        // The activity must be non-null here, which holds once the fragment is attached; the cast
        // requires the app's Application to be ApplicationContext.
        this.appContext = (ApplicationContext)this.getActivity().getApplicationContext();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A primary background of exactly "DARK" picks the dark layout, and any other value picks
        // the light one. A null parent means the root's XML layout params are not resolved against
        // the container.
        return this.appContext.configManager.config.PrimaryBgColor.equals("DARK") ? inflater.inflate(R.layout.forum_account_dark, null) : inflater.inflate(R.layout.forum_account_light, null);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment must be created with an arguments bundle; if the key is missing, getLong
        // yields 0.
        this.moduleId = this.getArguments().getLong("ARG_MODULE_ID");
        this.account = this.appContext.accountSession.getAccount(this.moduleId);
        // The cards are found through the activity rather than getView(), so they must already be
        // in the activity's view hierarchy, which is the case once this fragment's view is
        // attached.
        this.accountCard = (CardViewNative)this.getActivity().findViewById(R.id.card_account);
        // Hidden so that empty cards are not visible while the first load runs.
        this.accountCard.setVisibility(View.GONE);
        this.forumCard = (CardViewNative)this.getActivity().findViewById(R.id.card_forum);
        this.forumCard.setVisibility(View.GONE);
        this.loadTask = new LoadCardsTask();
        this.loadTask.execute();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);
        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            this.searchItem = menu.findItem(R.id.menu_search);
            // Search is offered only when guests may search or the user is signed in, and only
            // inside MainActivity; otherwise the item is hidden. Any exception in this block
            // reaches the outer catch, is logged, and leaves the remaining items as the menu XML
            // defined them.
            if((this.account.canGuestSearch() || this.account.isSignedIn()) && this.getActivity() instanceof MainActivity) {
                this.searchItem.setVisible(true);
                this.searchView = (SearchView)this.searchItem.getActionView();
                // Errors while wiring the search view are caught separately, so the icon choice
                // below still runs even if search setup fails.
                try {
                    this.searchView.setIconifiedByDefault(true);
                    this.searchView.setQueryHint(this.getString(R.string.search_hint));
                    // Linking the host activity's searchable info applies the system search
                    // configuration. If the service is unavailable, only that step is skipped and
                    // the listeners are still set.
                    SearchManager searchManager = (SearchManager)this.appContext.getSystemService(Context.SEARCH_SERVICE);
                    if(searchManager != null) {
                        SearchableInfo searchableInfo = searchManager.getSearchableInfo(this.getActivity().getComponentName());
                        this.searchView.setSearchableInfo(searchableInfo);
                    }

                    // This fragment handles submit itself by launching ForumSearchActivity.
                    this.searchView.setOnQueryTextListener(this);
                    this.searchView.setOnCloseListener(this);
                }
                catch(Exception e) {
                    ErrorLogger.log(e);
                }

                // A white contrast colour against the action bar background selects the white
                // icons, and any other colour selects the black ones.
                if(ColorUtils.getContrastColor(Color.parseColor(this.appContext.configManager.config.ActionBarBgColor)) == Color.WHITE) {
                    refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
                    this.searchItem.setIcon(R.drawable.ic_search_white_24dp);
                }
                else {
                    refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
                    this.searchItem.setIcon(R.drawable.ic_search_black_24dp);
                }
            }
            else {
                this.searchItem.setVisible(false);
            }
        }
        catch(Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_refresh: {
                // A new load starts only when none exists or the last one has finished, so
                // repeated taps do not stack parallel loads.
                if(this.loadTask == null || this.loadTask.status == BaseAsyncTask.Status.FINISHED) {
                    this.loadTask = new LoadCardsTask();
                    this.loadTask.execute();
                }

                break;
            }
        }

        // The superclass result is returned even for refresh, so this method itself does not
        // report the item as consumed.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 111 reloads the cards. Any other result is ignored after the
        // superclass has seen it.
        if(requestCode != 111) {
            return;
        }

        this.loadTask = new LoadCardsTask();
        this.loadTask.execute();
    }

    @Override
    public final boolean onClose() {
        // Returning false leaves SearchView to perform its default close behaviour.
        return false;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        // The intent carries the module id and the raw query text, and is started from the
        // application context.
        Intent intent = new Intent(this.appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", this.moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        this.appContext.startActivity(intent);
        // Collapsing the action view returns the bar to its icon state, so the query field is not
        // left open when the user comes back.
        this.searchItem.collapseActionView();
        return true;
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to SearchView's default handling; only a submit is
        // acted on.
        return false;
    }

    /**
     * Hides a progress bar once its fade-out animation ends, so the bar leaves the layout after
     * the fade has played. The start and repeat callbacks do nothing.
     */
    final class ProgressAnimationListener
    implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public ProgressAnimationListener(ProgressBar progressBar) {
            super();
            this.progressBar = progressBar;
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            this.progressBar.setVisibility(ProgressBar.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Shows the progress bar in onPreExecute and runs syncForum in doInBackground. In
     * onPostExecute it rebuilds both cards from the account's current state and fades the bar out.
     */
    private final class LoadCardsTask
    extends BaseAsyncTask {
        @Override
        protected final void onPostExecute(Object result) {
            // If the fragment was detached during the load, getString and the card views would
            // have no host, so nothing is touched.
            if(!ForumAccountFragment.this.isAdded()) {
                return;
            }

            // A new card is built on every load so that initChildren reads the account as it is
            // now. setCard fills an empty view the first time, and replaceCard swaps in the new
            // content on later loads.
            ForumAccountCard accountCardContent = new ForumAccountCard(ForumAccountFragment.this.appContext);
            accountCardContent.init();
            if(ForumAccountFragment.this.accountCard.getCard() == null) {
                ForumAccountFragment.this.accountCard.setCard(accountCardContent);
            }
            else {
                ForumAccountFragment.this.accountCard.replaceCard(accountCardContent);
            }

            ForumAccountFragment.this.accountCard.setVisibility(View.VISIBLE);
            // Same pattern as the account card: a fresh build each time, then set or replace
            // depending on whether the view already holds a card.
            ForumInfoCard forumCardContent = new ForumInfoCard(ForumAccountFragment.this.appContext);
            forumCardContent.init();
            if(ForumAccountFragment.this.forumCard.getCard() == null) {
                ForumAccountFragment.this.forumCard.setCard(forumCardContent);
            }
            else {
                ForumAccountFragment.this.forumCard.replaceCard(forumCardContent);
            }

            ForumAccountFragment.this.forumCard.setVisibility(View.VISIBLE);
            try {
                // The view can already be gone even while the fragment is added. In that case the
                // cards above are still shown and only the fade is skipped.
                if(ForumAccountFragment.this.getView() == null) {
                    return;
                }

                // The bar stays visible during the fade, and the listener hides it when the
                // animation ends.
                ProgressBar progressBar = (ProgressBar)ForumAccountFragment.this.getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(ForumAccountFragment.this.getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new ProgressAnimationListener(progressBar));
                progressBar.startAnimation(fadeOut);
            }
            catch(Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        protected final void onPreExecute() {
            // getView() is null if the view is not created yet or is already destroyed. The
            // resulting exception is logged and the load goes on without showing the bar.
            try {
                ((ProgressBar)ForumAccountFragment.this.getView().findViewById(R.id.progress)).setVisibility(ProgressBar.VISIBLE);
            }
            catch(Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        protected final Object doInBackground() {
            // The Boolean from syncForum becomes the task's result.
            return this.syncForum();
        }

        @Override
        protected final void onCancelled() {
        }

        // Loads the forum configuration and, if no user is loaded yet, signs in with the stored credentials.
        private Boolean syncForum() {
            // Stays false unless every step below completes. An exception from config load,
            // sign-in or user load is logged, the method returns false, and the cards are still
            // rebuilt afterwards.
            boolean success = false;
            try {
                // The config is fetched only while the account has none, so a refresh after a
                // successful fetch reuses it.
                if(ForumAccountFragment.this.account.forumConfig == null) {
                    ForumAccountFragment.this.appContext.accountSession.loadForumConfig(ForumAccountFragment.this.moduleId);
                }

                // The user is loaded only when the account holds none, with a sign-in first only
                // if the session reports it is not signed in. For example, after sign-out nulls
                // the user and clears the stored credentials, the next load calls signIn with
                // whatever the store now returns for this account.
                if(ForumAccountFragment.this.account.user == null) {
                    if(!ForumAccountFragment.this.appContext.accountSession.isSignedIn()) {
                        String userName = ForumAccountFragment.this.appContext.credentialStore.getUserName(ForumAccountFragment.this.account);
                        String password = ForumAccountFragment.this.appContext.credentialStore.getPassword(ForumAccountFragment.this.account);
                        ForumAccountFragment.this.appContext.accountSession.signIn(userName, password);
                    }

                    // This runs even when sign-in was skipped because the session was already
                    // signed in.
                    ForumAccountFragment.this.appContext.accountSession.loadUser(ForumAccountFragment.this.moduleId);
                }

                success = true;
            }
            catch(Exception e) {
                ErrorLogger.log(e);
            }

            return success;
        }
    }

    /**
     * Card of forum-level rows: people when permitted, then statistics. ForumInfoItem's click
     * listener dispatches each row by its action string.
     */
    public final class ForumInfoCard
    extends it.gmariotti.cardslib.library.prototypes.CardWithList {
        private List<ListObject> items;

        public ForumInfoCard(Context context) {
            super(context);
        }

        @Override
        protected final it.gmariotti.cardslib.library.internal.CardHeader initCardHeader() {
            // Only the title is set. imageUrl stays empty, so the header hides its image view.
            ForumInfoHeader header = new ForumInfoHeader(this.mContext);
            header.mTitle = ForumAccountFragment.this.getString(R.string.forum);
            return header;
        }

        @Override
        public final View setupChildView(ListObject item, View view) {
            // The layout from getChildLayoutId must contain these three ids, or the calls below
            // throw on a null view.
            TextView labelView = (TextView)view.findViewById(R.id.row_label);
            TextView valueView = (TextView)view.findViewById(R.id.row_value);
            ImageView iconView = (ImageView)view.findViewById(R.id.icon);
            ForumInfoItem infoItem = (ForumInfoItem)item;
            labelView.setText(infoItem.label);
            valueView.setText(infoItem.value);
            iconView.setImageResource(infoItem.iconRes);
            // The same fixed ARGB tint as the account card's icons is drawn over the grey icon
            // resource.
            iconView.setColorFilter(Color.argb(200, 60, 178, 239));
            return view;
        }

        @Override
        protected final void initCard() {
            // Swiping is turned off so the card cannot be dismissed.
            this.setSwipeable(false);
        }

        @Override
        protected final List<ListObject> initChildren() {
            boolean showPeople = false;
            this.items = new ArrayList();
            ForumAccount forumAccount = ForumAccountFragment.this.account;
            // People is shown only when the config is loaded, the member list is not disabled, and
            // either guests may view it (guestMemberList exactly "1") or the user is signed in.
            // Example: config loaded, list enabled, guestMemberList "0" and signed out gives
            // false; the same with signed in gives true. Without a config the row is hidden
            // whatever the sign-in state.
            if(forumAccount.forumConfig != null && !forumAccount.isMemberListDisabled() && (forumAccount.forumConfig.guestMemberList != null && forumAccount.forumConfig.guestMemberList.equals("1") || forumAccount.isSignedIn())) {
                showPeople = true;
            }

            if(showPeople) {
                ForumInfoItem peopleItem = new ForumInfoItem(this);
                peopleItem.label = ForumAccountFragment.this.getString(R.string.people);
                peopleItem.action = "PEOPLE";
                peopleItem.iconRes = R.drawable.ic_group_grey600_48dp;
                this.items.add(peopleItem);
            }

            // Statistics is added unconditionally, so this list always has at least one row.
            ForumInfoItem statisticsItem = new ForumInfoItem(this);
            statisticsItem.label = ForumAccountFragment.this.getString(R.string.statistics);
            statisticsItem.action = "STATISTICS";
            statisticsItem.iconRes = R.drawable.ic_view_list_grey600_18dp;
            this.items.add(statisticsItem);
            return this.items;
        }

        @Override
        public final int getChildLayoutId() {
            // Uses the same DARK test as onCreateView, so the rows match the fragment's theme.
            return ForumAccountFragment.this.appContext.configManager.config.PrimaryBgColor.equals("DARK") ? R.layout.forum_account_cardwithlist_item_dark : R.layout.forum_account_cardwithlist_item_light;
        }

        /**
         * Header that shows an optional image loaded by Fresco from imageUrl, plus the title
         * coloured for the theme.
         */
        public final class ForumInfoHeader
        extends it.gmariotti.cardslib.library.internal.CardHeader {
            public String imageUrl;

            public ForumInfoHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void setupInnerViewElements(View view) {
                if(view != null) {
                    SimpleDraweeView imageView = (SimpleDraweeView)view.findViewById(R.id.card_header_ico);
                    if(imageView != null) {
                        // An empty URL hides the image view entirely instead of leaving an empty
                        // slot.
                        if(TextUtils.isEmpty(this.imageUrl)) {
                            imageView.setVisibility(View.GONE);
                        }
                        else {
                            try {
                                // Passing the previous controller lets Fresco reuse it, and
                                // animated images are not auto-played. A parse or setup failure is
                                // logged and the view keeps its prior state.
                                imageView.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(this.imageUrl)).build()).setAutoPlayAnimations(false)
                                        .setOldController(imageView.getController()).build());
                            }
                            catch(Exception e) {
                                ErrorLogger.log(e);
                            }
                        }
                    }

                    TextView titleView = (TextView)view.findViewById(R.id.card_header_title);
                    if(titleView != null) {
                        titleView.setText(this.mTitle);
                        // The title colour follows the same DARK test as the layouts.
                        if(ForumAccountFragment.this.appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                            titleView.setTextColor(ForumAccountFragment.this.appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                        else {
                            titleView.setTextColor(ForumAccountFragment.this.appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        /**
         * Row model whose action string picks the target activity on click; setupChildView draws
         * its label, value and iconRes.
         */
        public final class ForumInfoItem
        extends DefaultListObject {
            public String label;
            public String value;
            public int iconRes;
            public String action;

            public ForumInfoItem(it.gmariotti.cardslib.library.internal.Card card) {
                super(card);
                // The listener casts the clicked item back to ForumInfoItem. Each target activity
                // receives ARG_MODULE_ID, and an action that matches neither branch does nothing.
                this.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public final void onItemClick(ListObject item) {
                        ForumInfoItem infoItem = (ForumInfoItem)item;
                        if(infoItem.action.equals("STATISTICS")) {
                            Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            ForumAccountFragment.this.appContext.startActivity(intent);
                        }
                        else if(infoItem.action.equals("PEOPLE")) {
                            Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            ForumAccountFragment.this.appContext.startActivity(intent);
                        }
                    }
                });
            }
        }

    }

    /**
     * Card whose rows depend on sign-in state and permissions. When signed in, its header shows
     * the user's name and avatar.
     */
    public final class ForumAccountCard
    extends it.gmariotti.cardslib.library.prototypes.CardWithList {
        private List<ListObject> items;

        public ForumAccountCard(Context context) {
            super(context);
        }

        @Override
        protected final it.gmariotti.cardslib.library.internal.CardHeader initCardHeader() {
            ForumAccountHeader header = new ForumAccountHeader(this.mContext);
            // Falls back to the generic account title when signed out or when the user name is
            // empty. account.user is read only when signed in, so a signed-in account must hold a
            // loaded user.
            if(!ForumAccountFragment.this.account.isSignedIn() || TextUtils.isEmpty(ForumAccountFragment.this.account.user.userName)) {
                header.mTitle = ForumAccountFragment.this.getString(R.string.account);
            }
            else {
                header.mTitle = ForumAccountFragment.this.account.user.userName;
                // avatarUrl stays null on the signed-out path, which makes the header draw the
                // default avatar.
                header.avatarUrl = ForumAccountFragment.this.account.user.avatarUrl;
            }

            return header;
        }

        @Override
        public final View setupChildView(ListObject item, View view) {
            // The same three row ids as the info card must exist in the chosen child layout.
            TextView labelView = (TextView)view.findViewById(R.id.row_label);
            TextView valueView = (TextView)view.findViewById(R.id.row_value);
            ImageView iconView = (ImageView)view.findViewById(R.id.icon);
            ForumAccountItem accountItem = (ForumAccountItem)item;
            labelView.setText(accountItem.label);
            valueView.setText(accountItem.value);
            iconView.setImageResource(accountItem.iconRes);
            // The same fixed ARGB tint as the info card's icons.
            iconView.setColorFilter(Color.argb(200, 60, 178, 239));
            return view;
        }

        @Override
        protected final void initCard() {
            // Swiping is turned off so the card cannot be dismissed.
            this.setSwipeable(false);
        }

        @Override
        protected final List<ListObject> initChildren() {
            // Rows are added in a fixed order: sign-in and optional sign-up when signed out;
            // messages, conversations, profile and sign-out when signed in. Example: signed out
            // with signUpEnabled "1" gives two rows. Signed in with private messages allowed but
            // no conversations gives messages, profile and sign-out.
            this.items = new ArrayList();
            if(!ForumAccountFragment.this.account.isSignedIn()) {
                ForumAccountItem signInItem = new ForumAccountItem(this);
                signInItem.label = ForumAccountFragment.this.getString(R.string.sign_in);
                signInItem.action = "SIGNIN";
                signInItem.iconRes = R.drawable.ic_person_grey600_18dp;
                this.items.add(signInItem);
                // Sign-up needs a loaded config with signUpEnabled exactly "1"; a null config or a
                // null flag hides it.
                if(ForumAccountFragment.this.account.forumConfig != null && ForumAccountFragment.this.account.forumConfig.signUpEnabled != null && ForumAccountFragment.this.account.forumConfig.signUpEnabled.equals("1")) {
                    ForumAccountItem signUpItem = new ForumAccountItem(this);
                    signUpItem.label = ForumAccountFragment.this.getString(R.string.sign_up);
                    signUpItem.action = "SIGNUP";
                    signUpItem.iconRes = R.drawable.ic_person_grey600_18dp;
                    this.items.add(signUpItem);
                }
            }

            // Messages needs both a signed-in account and the private-message permission.
            if(ForumAccountFragment.this.account.isSignedIn() && ForumAccountFragment.this.account.canPrivateMessage()) {
                ForumAccountItem messagesItem = new ForumAccountItem(this);
                messagesItem.label = ForumAccountFragment.this.getString(R.string.messages);
                messagesItem.action = "MESSAGE";
                messagesItem.iconRes = R.drawable.ic_message_grey600_18dp;
                this.items.add(messagesItem);
            }

            // Conversations is gated separately, so messages and conversations can each appear
            // alone.
            if(ForumAccountFragment.this.account.isSignedIn() && ForumAccountFragment.this.account.canConversation()) {
                ForumAccountItem conversationsItem = new ForumAccountItem(this);
                conversationsItem.label = ForumAccountFragment.this.getString(R.string.conversations);
                conversationsItem.action = "CONVERSATION";
                conversationsItem.iconRes = R.drawable.ic_message_grey600_18dp;
                this.items.add(conversationsItem);
            }

            if(ForumAccountFragment.this.account.isSignedIn()) {
                ForumAccountItem profileItem = new ForumAccountItem(this);
                profileItem.label = ForumAccountFragment.this.getString(R.string.profile);
                profileItem.action = "PROFILE";
                profileItem.iconRes = R.drawable.ic_account_circle_grey600_48dp;
                this.items.add(profileItem);
            }

            if(ForumAccountFragment.this.account.isSignedIn()) {
                ForumAccountItem signOutItem = new ForumAccountItem(this);
                signOutItem.label = ForumAccountFragment.this.getString(R.string.sign_out);
                signOutItem.action = "SIGNOUT";
                signOutItem.iconRes = R.drawable.ic_person_grey600_18dp;
                this.items.add(signOutItem);
            }

            return this.items;
        }

        @Override
        public final int getChildLayoutId() {
            // Uses the same DARK test as onCreateView for the row layout.
            return ForumAccountFragment.this.appContext.configManager.config.PrimaryBgColor.equals("DARK") ? R.layout.forum_account_cardwithlist_item_dark : R.layout.forum_account_cardwithlist_item_light;
        }

        /**
         * Header showing the user's avatar, or a themed default avatar, next to the title.
         */
        public final class ForumAccountHeader
        extends it.gmariotti.cardslib.library.internal.CardHeader {
            public String avatarUrl;

            public ForumAccountHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void setupInnerViewElements(View view) {
                if(view != null) {
                    SimpleDraweeView imageView = (SimpleDraweeView)view.findViewById(R.id.card_header_ico);
                    if(imageView != null) {
                        try {
                            // An empty avatar URL shows a bundled default avatar chosen by theme;
                            // otherwise the URL is loaded. Unlike ForumInfoHeader, this header
                            // never hides the image view.
                            if(TextUtils.isEmpty(this.avatarUrl)) {
                                if(ForumAccountFragment.this.appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                                    imageView.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark)
                                            .build()).setAutoPlayAnimations(false).setOldController(imageView.getController()).build());
                                }
                                else {
                                    imageView.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light)
                                            .build()).setAutoPlayAnimations(false).setOldController(imageView.getController()).build());
                                }
                            }
                            else {
                                // A malformed URL or setup failure is logged by the catch below
                                // and leaves the view's previous image.
                                imageView.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(this.avatarUrl)).build()).setAutoPlayAnimations(false)
                                        .setOldController(imageView.getController()).build());
                            }
                        }
                        catch(Exception e) {
                            ErrorLogger.log(e);
                        }
                    }

                    TextView titleView = (TextView)view.findViewById(R.id.card_header_title);
                    if(titleView != null) {
                        titleView.setText(this.mTitle);
                        // The title colour follows the same DARK test as the layouts.
                        if(ForumAccountFragment.this.appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                            titleView.setTextColor(ForumAccountFragment.this.appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                        else {
                            titleView.setTextColor(ForumAccountFragment.this.appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        /**
         * Row model for the account card; its action string selects what a click does.
         */
        public final class ForumAccountItem
        extends DefaultListObject {
            public String label;
            public String value;
            public int iconRes;
            public String action;

            public ForumAccountItem(it.gmariotti.cardslib.library.internal.Card card) {
                super(card);
                // The listener casts the clicked item back to ForumAccountItem and compares its
                // action against fixed strings. An action that matches no branch does nothing.
                this.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public final void onItemClick(ListObject item) {
                        ForumAccountItem accountItem = (ForumAccountItem)item;
                        if(accountItem.action.equals("MESSAGE")) {
                            Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            ForumAccountFragment.this.appContext.startActivity(intent);
                        }
                        else if(accountItem.action.equals("CONVERSATION")) {
                            Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            ForumAccountFragment.this.appContext.startActivity(intent);
                        }
                        else if(accountItem.action.equals("SETTINGS")) {
                            Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            ForumAccountFragment.this.appContext.startActivity(intent);
                        }
                        else if(accountItem.action.equals("PEOPLE")) {
                            Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            ForumAccountFragment.this.appContext.startActivity(intent);
                        }
                        else if(accountItem.action.equals("PROFILE")) {
                            // Sign-in is checked again at click time, because the account may have
                            // changed since the card was built. The user name and id tell the
                            // profile screen whose profile to show.
                            if(ForumAccountFragment.this.account.isSignedIn()) {
                                Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                                intent.putExtra("ARG_USER_NAME", ForumAccountFragment.this.account.user.userName);
                                intent.putExtra("ARG_USER_ID", ForumAccountFragment.this.account.user.userId);
                                ForumAccountFragment.this.appContext.startActivity(intent);
                            }
                        }
                        else if(accountItem.action.equals("SIGNIN")) {
                            Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            // Started through the host activity, so the result is delivered to the
                            // activity's onActivityResult with request code 3.
                            ForumAccountFragment.this.getActivity().startActivityForResult(intent, 3);
                        }
                        else if(accountItem.action.equals("SIGNUP")) {
                            Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            // Same route as sign-in, with request code 7.
                            ForumAccountFragment.this.getActivity().startActivityForResult(intent, 7);
                        }
                        else if(accountItem.action.equals("SIGNOUT")) {
                            // Sign-out asks for confirmation first; "no" closes the dialog and
                            // changes nothing.
                            AlertDialog.Builder builder = new AlertDialog.Builder(ForumAccountFragment.this.getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setMessage(ForumAccountFragment.this.getString(R.string.sign_out_prompt)).setPositiveButton(ForumAccountFragment.this.getString(R.string.yes), new DialogInterface.OnClickListener(){

                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    // The local user and stored credentials are cleared before the
                                    // session sign-out starts, so the next card load sees no user.
                                    ForumAccountFragment.this.account.user = null;
                                    ForumAccountFragment.this.appContext.credentialStore.setUserName(ForumAccountFragment.this.account, null);
                                    ForumAccountFragment.this.appContext.credentialStore.setPassword(ForumAccountFragment.this.account, null);
                                    // Navigation is refreshed right away, without waiting for
                                    // SignOutTask. The cast requires the host to be MainActivity.
                                    new SignOutTask().execute();
                                    ((MainActivity)ForumAccountFragment.this.getActivity()).refreshNavigation();
                                }
                            });
                            builder.setNegativeButton(ForumAccountFragment.this.getString(R.string.no), null).show();
                        }
                    }
                });
            }
        }

    }

    /**
     * Calls the session's sign-out for this module, then drops the session token and cookies;
     * signedOut holds the call's result.
     */
    private final class SignOutTask
    extends BaseAsyncTask {
        private boolean signedOut;

        @Override
        protected final void onPostExecute(Object result) {
            try {
                // Returns early if the fragment has been detached; any exception from the check is
                // logged.
                if(!ForumAccountFragment.this.isAdded()) {
                    return;
                }
            }
            catch(Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        protected final void onPreExecute() {
        }

        @Override
        protected final Object doInBackground() {
            // signOut runs before the token and cookies are cleared, and they are cleared even
            // when it returns false.
            this.signedOut = ForumAccountFragment.this.appContext.accountSession.signOut(ForumAccountFragment.this.moduleId);
            AccountSession session = ForumAccountFragment.this.appContext.accountSession;
            session.sessionToken = null;
            session.sessionCookies = null;
            return null;
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
