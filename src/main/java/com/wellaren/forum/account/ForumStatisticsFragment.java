/*
 * Shows a forum module's statistics as a single card of label/value rows, themed dark or light
 * from the app config. onActivityCreated reads the module id from the arguments, looks up the
 * account, hides both the card and the empty view, and starts LoadStatisticsTask. That task logs
 * in when the account has no session, fetches statistics, and turns each non-null count into a
 * LabelValue. It wraps those values in a StatisticsCard, then shows either the card or the empty
 * view and fades out the progress bar. The refresh menu item and a returning activity both restart
 * the task.
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.Toast;

import com.wellaren.manager.AccountSession;
import com.wellaren.context.ApplicationContext;
import com.wellaren.model.LabelValue;
import com.wellaren.model.forum.ForumAccount;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.task.BaseAsyncTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.booking.flights.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {
    protected ApplicationContext appContext;
    /**
     * Read from the arguments in onActivityCreated and passed to the account lookup, the login and
     * the statistics request.
     */
    protected long moduleId;
    private ForumAccount account;
    private CardViewNative cardView;
    private TextView emptyView;
    /**
     * Holds the most recently started load, so the refresh handler can tell whether one is still
     * running.
     */
    private LoadStatisticsTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the refresh item does not appear.
        setHasOptionsMenu(true);
        // Every config and session access in this fragment goes through this field, and
        // onCreateView reads it next, so it must be set here.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Only the exact string "DARK" selects the dark layout; any other value, including a
        // different case, gets the light one.
        if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
            return inflater.inflate(R.layout.forum_statistics_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_statistics_light, null);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment must be created with an arguments bundle; without one, getArguments()
        // returns null and this line throws.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        account = appContext.accountSession.getAccount(moduleId);

        // Both views are looked up through the activity's hierarchy, and both stay hidden until
        // the first load result decides which one to show.
        cardView = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
        cardView.setVisibility(View.GONE);

        emptyView = (TextView) getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        loadTask = new LoadStatisticsTask();
        loadTask.execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);
        try {
            MenuItem item = menu.findItem(R.id.menu_refresh);

            // If the configured colour cannot be parsed, parseColor throws; the catch logs it and
            // the item keeps the icon from the menu resource.
            int color = Color.parseColor(appContext.configManager.config.ActionBarBgColor);
            int colorType = ColorUtils.getContrastColor(color);
            // The white icon is used only when the contrast helper returns exactly WHITE; any
            // other result picks the black icon.
            if (colorType == Color.WHITE) {
                item.setIcon(R.drawable.ic_refresh_white_24dp);
            } else {
                item.setIcon(R.drawable.ic_refresh_black_24dp);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A new load starts only when none exists or the previous one has finished, so
                // repeated taps during a load do not run loads in parallel.
                if (loadTask == null || loadTask.status == BaseAsyncTask.Status.FINISHED) {
                    loadTask = new LoadStatisticsTask();
                    loadTask.execute();
                }
                break;

            default:
                break;
        }
        // The super result is returned even for refresh, so this handler does not report the item
        // as consumed.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reload when the activity started with request code 111 returns
        if (requestCode == 111) {
            loadTask = new LoadStatisticsTask();
            loadTask.execute();
        }
    }

    /**
     * Callers must assign items before calling init(), because initChildren iterates over it and a
     * null list would throw.
     */
    public final class StatisticsCard extends CardWithList {
        private List<CardWithList.ListObject> rows;
        List<LabelValue> items;

        public StatisticsCard(Context context) {
            super(context);
        }

        @Override
        protected CardHeader initCardHeader() {
            StatisticsHeader header = new StatisticsHeader(mContext);
            header.mTitle = getString(R.string.statistics);
            return header;
        }

        @Override
        protected void initCard() {
            // Turning off swiping keeps the card from being dismissed.
            setSwipeable(false);
        }

        @Override
        protected List<CardWithList.ListObject> initChildren() {
            // Builds one row per LabelValue, in list order, and every row gets the same list icon.
            rows = new ArrayList<CardWithList.ListObject>();
            for (LabelValue item : items) {
                StatisticsRow row = new StatisticsRow(this);
                row.label = item.label;
                row.value = item.value;
                row.iconRes = R.drawable.ic_view_list_grey600_18dp;
                rows.add(row);
            }
            return rows;
        }


        @Override
        public View setupChildView(CardWithList.ListObject object, View convertView) {
            // The views come from a row inflated with the layout from getChildLayoutId, so both
            // themed item layouts must contain these ids.
            TextView txtLable = (TextView) convertView.findViewById(R.id.row_label);
            TextView txtValue = (TextView) convertView.findViewById(R.id.row_value);
            final ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

            final StatisticsRow row = (StatisticsRow) object;
            txtLable.setText(row.label);
            // Values up to 20 characters are shown whole. A 25-character value shows its first 19
            // characters followed by "...".
            if (row.value.length() > 20)
                txtValue.setText(row.value.substring(0, 19) + "...");
            else
                txtValue.setText(row.value);

            icon.setImageResource(row.iconRes);
            // Every row icon gets the same fixed tint with alpha 200.
            icon.setColorFilter(Color.argb(200, 60, 178, 239));

            return convertView;
        }

        public final class StatisticsRow extends CardWithList.DefaultListObject {
            public String label;
            public String value;
            public int iconRes;

            public StatisticsRow(Card card) {
                super(card);
                // Tapping a row shows its full, untruncated value in a long toast, which makes
                // truncated values readable.
                this.setOnItemClickListener(new CardWithList.OnItemClickListener() {

                    @Override
                    public void onItemClick(CardWithList.ListObject object) {
                        StatisticsRow row = (StatisticsRow) object;
                        Toast.makeText(appContext, row.value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        public final class StatisticsHeader extends CardHeader {
            public String imageUrl;

            public StatisticsHeader(Context context) {
                // The header inflates its own layout, which is expected to contain the icon and
                // title views looked up below.
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public void setupInnerViewElements(View convertView) {
                if (convertView != null) {
                    SimpleDraweeView imgIcon = (SimpleDraweeView) convertView.findViewById(R.id.card_header_ico);
                    if (imgIcon != null) {
                        // TextUtils.isEmpty is true for both null and "", and either one hides the
                        // icon.
                        if (TextUtils.isEmpty(imageUrl)) {
                            imgIcon.setVisibility(View.GONE);
                        } else {
                            try {
                                // Passing the old controller lets Fresco reuse it. Animations do
                                // not autoplay, and any exception from parsing or building is
                                // logged, leaving the icon unchanged.
                                imgIcon.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build()).setAutoPlayAnimations(false)
                                        .setOldController(imgIcon.getController()).build());
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                        }
                    }

                    TextView titleView = (TextView) convertView.findViewById(R.id.card_header_title);
                    if (titleView != null) {
                        titleView.setText(this.mTitle);
                        // The title colour follows the same "DARK" check as the layouts, so it
                        // matches the chosen theme.
                        if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                            titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        @Override
        public int getChildLayoutId() {
            // The row layout is chosen per theme with the same "DARK" rule used in onCreateView.
            if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_statistics_cardwithlist_item_dark;
            } else {
                return R.layout.forum_statistics_cardwithlist_item_light;
            }
        }
    }

    /**
     * Sets the progress bar to GONE only when the fade ends. Without this, the bar would return to
     * full opacity once the animation finished.
     */
    final class ProgressFadeListener implements Animation.AnimationListener {

        private ProgressBar progressBar;

        public ProgressFadeListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

    }


    private final class LoadStatisticsTask extends BaseAsyncTask {
        private LoadStatisticsTask() {
        }

        @Override
        protected void onPreExecute() {
            try {
                // getView() can be null here; the resulting exception is logged and the load
                // continues without a visible spinner.
                ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
                progress.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is null when fetchStatistics caught an exception, and that case falls
            // through to the failure branch below.
            AccountSession.Response<ForumStatistics> response = (AccountSession.Response<ForumStatistics>) result;

            // If the fragment was detached during the load, the result is dropped, because
            // getString and getActivity below need an attached fragment.
            if (!isAdded()) {
                return;
            }

            if (response != null && response.success && response.data != null) {

                // A default DecimalFormat uses the locale's grouping; for example, in an English
                // US locale 1234567 formats as "1,234,567".
                DecimalFormat df = new DecimalFormat();
                List<LabelValue> items = new ArrayList<LabelValue>();
                // Each null count is skipped, and the rest keep a fixed order: threads, posts,
                // members, active, online, guests. If only totalPosts and totalOnline are set, the
                // card has two rows.
                if (response.data.totalThreads != null) {
                    LabelValue item = new LabelValue();
                    item.label = getString(R.string.total_threads);
                    item.value = df.format(response.data.totalThreads);
                    items.add(item);
                }
                if (response.data.totalPosts != null) {
                    LabelValue item = new LabelValue();
                    item.label = getString(R.string.total_posts);
                    item.value = df.format(response.data.totalPosts);
                    items.add(item);
                }
                if (response.data.totalMembers != null) {
                    LabelValue item = new LabelValue();
                    item.label = getString(R.string.total_members);
                    item.value = df.format(response.data.totalMembers);
                    items.add(item);
                }
                if (response.data.activeMembers != null) {
                    LabelValue item = new LabelValue();
                    item.label = getString(R.string.active_members);
                    item.value = df.format(response.data.activeMembers);
                    items.add(item);
                }
                if (response.data.totalOnline != null) {
                    LabelValue item = new LabelValue();
                    item.label = getString(R.string.total_online);
                    item.value = df.format(response.data.totalOnline);
                    items.add(item);
                }
                if (response.data.guestOnline != null) {
                    LabelValue item = new LabelValue();
                    item.label = getString(R.string.guest_online);
                    item.value = df.format(response.data.guestOnline);
                    items.add(item);
                }

                // A successful response whose counts are all null still ends with the empty view.
                if (items.size() > 0) {
                    StatisticsCard card = new StatisticsCard(appContext);
                    card.items = items;
                    card.init();
                    // The first result sets the card, and later refreshes replace it in the same
                    // view.
                    if (cardView.getCard() == null) {
                        cardView.setCard(card);
                    } else {
                        cardView.replaceCard(card);
                    }

                    cardView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    cardView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                // The empty view also covers a failed or null response. A toast appears only when
                // the response carries a non-empty message.
                cardView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

                if (response != null && response.message != null && response.message.length() > 0) {
                    String errorMessage = response.message;
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                }

            }

            try {
                if (getView() != null) {
                    ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
                    // The progress bar fades out for both success and failure, and the listener
                    // hides it when the fade ends.
                    Animation animation = AnimationUtils
                            .loadAnimation(getActivity(), R.anim.fade_out_fast);
                    animation.setAnimationListener(new ProgressFadeListener(progress));
                    progress.startAnimation(animation);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected Object doInBackground() {
            // The fetched response becomes the Object that onPostExecute casts back.
            return fetchStatistics();
        }

        private AccountSession.Response<ForumStatistics> fetchStatistics() {
            AccountSession.Response<ForumStatistics> response = null;

            try {
                // The client logs in first when the account has no session, and the statistics
                // request is made even if the login result is unknown. Exceptions from either call
                // are logged, and null is returned.
                if (account.session == null) {
                    appContext.accountSession.login(moduleId);
                }

                response = appContext.accountSession.getStatistics(moduleId);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return response;
        }

    }
}
