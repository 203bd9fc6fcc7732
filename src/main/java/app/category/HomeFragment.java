/*
 * Builds a home screen from two kinds of API request: one "home" call fills an auto-advancing
 * slider and a horizontal portrait list, and paged "landscape_status" calls fill a vertical list
 * that grows as the outer scroll view reaches its bottom. Both requests serialize a RequestSigner
 * with Gson, add the user id, language ids and method name, then post the JSON Base64-encoded as a
 * single "data" form field. The item lists and adapters are shared by the response callbacks, the
 * scroll listener and two EventBus subscribers, which update like, view and favourite fields in
 * place. onCreateView binds the views, registers on the bus and sends both first requests, and
 * onDestroyView unregisters and stops the slider timer.
 */
package app.category;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import app.adapter.HomeStatusAdapter;
import app.adapter.PortraitStatusAdapter;
import app.adapter.SliderAdapter;
import app.listener.ItemClickListener;
import app.model.StatusItem;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textview.MaterialTextView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenlemex.status2021.R;
import com.zenlemex.status2021.activity.MainActivity;
import com.zenlemex.status2021.util.ApiConfig;
import com.zenlemex.status2021.util.ConnectionHelper;
import com.zenlemex.status2021.util.EventBusHolder;
import com.zenlemex.status2021.util.NotifyEvent;
import com.zenlemex.status2021.util.RequestSigner;
import com.zenlemex.status2021.util.StatusUpdateEvent;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lists, adapters and view fields are all assigned in onCreateView, so every other method here
 * depends on that having run first.
 */
public class HomeFragment extends Fragment {

    /**
     * Created in onCreateView and used for connectivity and login checks, the user id, language
     * ids, screen width and every message shown to the user.
     */
    private ConnectionHelper connectionHelper;
    /**
     * Every adapter here receives this one listener, so a tap on a slider, portrait or landscape
     * item opens the same detail screen through openStatusDetail.
     */
    private ItemClickListener statusClickListener;

    //Slider
    private List<StatusItem> sliderItems;
    private SliderAdapter sliderAdapter;
    private ViewPager sliderPager;
    /**
     * Only created when the home response holds more than one slider item, and cancelled in
     * onDestroyView.
     */
    private Timer sliderTimer;
    /**
     * Runs through handler rather than directly from the Timer, because TimerTask runs on the
     * Timer's own background thread while ViewPager must be changed on the thread its views belong
     * to.
     */
    private Runnable sliderRunnable;

    //Portrait Status
    private List<StatusItem> portraitItems;
    private PortraitStatusAdapter portraitAdapter;
    private RecyclerView portraitRecycler;

    //Landscape Status
    private List<StatusItem> landscapeItems;
    /**
     * Stays null until a landscape response contains at least one item, and that null check is how
     * loadLandscapeStatus tells a first load from a next page.
     */
    private HomeStatusAdapter landscapeAdapter;
    private RecyclerView landscapeRecycler;
    private LayoutAnimationController layoutAnimation;

    private NestedScrollView scrollView;
    private FloatingActionButton floatingButton;
    private ProgressBar portraitProgress, landscapeProgress;
    private MaterialTextView portraitEmptyText, landscapeEmptyText;
    private RelativeLayout sliderLayout;

    /**
     * Size of landscapeItems captured by the scroll listener just before a next-page request, then
     * used as the first position passed to the adapter when that page arrives.
     */
    private int loadedCount = 0;
    /**
     * Set to true only when a later page comes back empty, and nothing here sets it back to false,
     * so from then on the scroll listener only hides the loading footer.
     */
    private Boolean endReached = false;
    /**
     * Sent as "page" with each landscape request; the first load sends 1, and each later call
     * raises it by one before building the request, so the second request sends 2.
     */
    private int page=1;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * the slider timer posts its page changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Guests reach this with user id "0" from requestLandscape; the response either appends items
     * to landscapeItems or is shown as a message, and nothing is retried on failure.
     */
    private void loadLandscapeStatus(final String userId) {

        // A null adapter means this is the first landscape load, so the list is reset and the
        // spinner shown; later pages raise the page and append to the existing list.
        if (landscapeAdapter == null) {
            landscapeItems.clear();
            landscapeProgress.setVisibility(View.VISIBLE);
        } else {
            page++;
        }

        if (getActivity() != null) {

            // Prepare JSON Objects
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            // Gson turns the signer's fields into a JSON object tree, so the fields added below
            // sit next to whatever the signer carries in one object.
            final JsonObject jsParams = (JsonObject) new Gson().toJsonTree(new RequestSigner(getActivity()));
            jsParams.addProperty("user_id", userId);
            jsParams.addProperty("page", page);
            jsParams.addProperty("method_name", "landscape_status");
            // The language ids are sent with each page so the server can filter the list by them.
            jsParams.addProperty("lang_ids", connectionHelper.getLanguageIds());

            client.cancelAllRequests(true);
            // The whole request travels Base64-encoded as one form value named data rather than as
            // separate form parameters.
            params.put("data", RequestSigner.base64Encode(jsParams.toString()));

            // With loopj, onSuccess receives 2xx responses, while other status codes and network
            // errors go to onFailure.
            client.post(ApiConfig.API_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    // This is checked again because the response arrives asynchronously, and getActivity()
                    // may be null by then.
                    if (getActivity() != null) {
                        // Decodes the body with the platform default charset, which is UTF-8 on
                        // Android.
                        String result = new String(responseBody);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // A response that carries the status key is treated as a notice rather
                            // than data: status "-2" goes to showSessionMessage, and every other
                            // value goes to showMessage.
                            if (jsonObject.has(ApiConfig.ERROR_KEY)) {

                                String status = jsonObject.getString("status");
                                String message = jsonObject.getString("message");

                                if (status.equals("-2")) {
                                    connectionHelper.showSessionMessage(message);
                                }
                                else {
                                    connectionHelper.showMessage(message);
                                }
                            }
                            else {
                                // getString and getJSONArray throw when a key is missing, so one
                                // malformed entry stops the loop; entries already parsed stay in
                                // landscapeItems and the retry message is shown.
                                JSONArray jsonArray = jsonObject.getJSONArray(ApiConfig.DATA_KEY);
                                for (int i = 0; i < jsonArray.length(); i++) {

                                    JSONObject statusObject = jsonArray.getJSONObject(i);
                                    String id = statusObject.getString("id");
                                    String type = statusObject.getString("status_type");
                                    String title = statusObject.getString("status_title");
                                    String layout = statusObject.getString("status_layout");
                                    String imgB = statusObject.getString("status_thumbnail_b");
                                    String imgS = statusObject.getString("status_thumbnail_s");
                                    String likes = statusObject.getString("total_likes");
                                    String views = statusObject.getString("total_viewer");
                                    String category = statusObject.getString("category_name");
                                    String alreadyLike = statusObject.getString("already_like");
                                    String bg = statusObject.getString("quote_bg");
                                    String font = statusObject.getString("quote_font");
                                    String isFav = statusObject.getString("is_favourite");

                                    // Here views is passed before likes, and alreadyLike
                                    // before category, so the argument order must follow the
                                    // constructor's parameters.
                                    landscapeItems.add(new StatusItem(
                                            "",
                                            id,
                                            type,
                                            title,
                                            layout,
                                            imgB,
                                            imgS,
                                            views, likes,
                                            alreadyLike, category,
                                            bg,
                                            font,
                                            isFav,
                                            "",
                                            ""
                                    ));
                                }

                                // An empty first page leaves endReached false and falls through to
                                // the empty text below; only an empty later page marks the end and
                                // hides the adapter's loading footer.
                                if (jsonArray.length() == 0) {
                                    if (landscapeAdapter != null) {
                                        endReached = true;
                                        landscapeAdapter.hideLoading();
                                    }
                                }

                                if (landscapeAdapter == null) {
                                    if (landscapeItems.size() != 0) {
                                        // The "home_sub" value is passed on to the adapter as
                                        // given; the adapter keeps landscapeItems, so later pages
                                        // reach it through the shared list.
                                        landscapeAdapter = new HomeStatusAdapter(getActivity(), landscapeItems, statusClickListener, "home_sub");
                                        landscapeRecycler.setAdapter(landscapeAdapter);
                                        landscapeRecycler.setLayoutAnimation(layoutAnimation);
                                        landscapeEmptyText.setVisibility(View.GONE);
                                    } else {
                                        landscapeEmptyText.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // Example: with 10 items before the request and 10 new ones,
                                    // loadedCount is 10 and the call passes 10 as the start and 20
                                    // as the count.
                                    landscapeAdapter.notifyItemRangeChanged(loadedCount, landscapeItems.size());
                                }
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed body, including a notice without a status or message
                            // key, ends here with the generic retry text.
                            connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                        }
                    }
                    // Runs on every success, including notices and parse errors, and even when the
                    // activity is gone, because the progress bar field is still set.
                    landscapeProgress.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // The spinner is hidden before the activity check so it does not stay visible
                    // after a failed request.
                    landscapeProgress.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                    }
                }
            });
        }
    }

    /**
     * Offline, only a message is shown and loadLandscapeStatus is not called, so page is not
     * raised and the same page is asked for on the next attempt.
     */
    private void requestLandscape() {

        if (getActivity() != null) {
            String userId;
            if (connectionHelper.isConnected()) {
                if (connectionHelper.isLoggedIn()) {
                    userId = connectionHelper.getUserId();
                } else {
                    userId = "0";
                }
                loadLandscapeStatus(userId);
            } else {
                connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
            }
        }
    }

    /**
     * Called only from onCreateView, while the fragment is attached, so getResources is available
     * for the offline message.
     */
    private void requestHome() {

        String userId;
        if (connectionHelper.isConnected()) {
            if (connectionHelper.isLoggedIn()) {
                userId = connectionHelper.getUserId();
            } else {
                userId = "0";
            }
            loadHome(userId);
        } else {
            connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
        }
    }

    /**
     * Fetches the slider and portrait sections in one request without a page field, so each call
     * fully reloads both lists.
     */
    private void loadHome(final String userId) {

        if (getActivity() != null) {

            // Clearing before the request means a reload replaces the earlier slider and portrait
            // items instead of appending to them.
            sliderItems.clear();
            portraitItems.clear();
            portraitProgress.setVisibility(View.VISIBLE);

            // Prepare JSON Objects
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            final JsonObject jsParams = (JsonObject) new Gson().toJsonTree(new RequestSigner(getActivity()));
            jsParams.addProperty("user_id", userId);
            jsParams.addProperty("lang_ids", connectionHelper.getLanguageIds());
            jsParams.addProperty("method_name", "home");

            params.put("data", RequestSigner.base64Encode(jsParams.toString()));

            client.post(ApiConfig.API_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    if (getActivity() != null) {
                        String result = new String(responseBody);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.has(ApiConfig.ERROR_KEY)) {

                                String status = jsonObject.getString("status");
                                String message = jsonObject.getString("message");

                                if (status.equals("-2")) {
                                    connectionHelper.showSessionMessage(message);
                                }
                                else {
                                    connectionHelper.showMessage(message);
                                }
                            }
                            else {
                                // Here the data key holds an object with two arrays, unlike the
                                // landscape response, where data is the array itself.
                                JSONObject data = jsonObject.getJSONObject(ApiConfig.DATA_KEY);
                                JSONArray sliderArray = data.getJSONArray("slider_status");
                                for (int i = 0; i < sliderArray.length(); i++) {

                                    JSONObject sliderObject = sliderArray.getJSONObject(i);
                                    String id = sliderObject.getString("id");
                                    String type = sliderObject.getString("status_type");
                                    String title = sliderObject.getString("status_title");
                                    String layout = sliderObject.getString("status_layout");
                                    String imgB = sliderObject.getString("status_thumbnail_b");
                                    String imgS = sliderObject.getString("status_thumbnail_s");
                                    String views = sliderObject.getString("total_viewer");
                                    String bg = sliderObject.getString("quote_bg");
                                    String font = sliderObject.getString("quote_font");
                                    String externalLink = sliderObject.getString("external_link");

                                    // Slider items carry the view count, quote style and external
                                    // link, while the like, category and favourite slots are left
                                    // as empty strings.
                                    sliderItems.add(new StatusItem(
                                            "",
                                            id,
                                            type, title,
                                            layout, imgB,
                                            imgS, views,
                                            "",
                                            "","",
                                            bg,
                                            font,
                                            "",
                                            "",
                                            externalLink
                                    ));
                                }

                                JSONArray portraitArray = data.getJSONArray("portrait_status");
                                for (int i = 0; i < portraitArray.length(); i++) {

                                    JSONObject portraitObject = portraitArray.getJSONObject(i);
                                    String id = portraitObject.getString("id");
                                    String type = portraitObject.getString("status_type");
                                    String title = portraitObject.getString("status_title");
                                    String layout = portraitObject.getString("status_layout");
                                    String imgB = portraitObject.getString("status_thumbnail_b");
                                    String imgS = portraitObject.getString("status_thumbnail_s");
                                    String isFav = portraitObject.getString("is_favourite");

                                    // Portrait items keep only the id, type, title, layout, both
                                    // thumbnails and the favourite flag; every other slot is an
                                    // empty string.
                                    portraitItems.add(new StatusItem(
                                            "",
                                            id,
                                            type,
                                            title,
                                            layout,
                                            imgB,
                                            imgS,
                                            "","", "",
                                            "","", "",
                                            isFav,
                                            "",
                                            ""
                                    ));
                                }

                                if (sliderItems.size() != 0) {
                                    sliderLayout.setVisibility(View.VISIBLE);
                                    sliderAdapter = new SliderAdapter(getActivity(), "slider", sliderItems, statusClickListener);
                                    sliderPager.setAdapter(sliderAdapter);
                                    // Keeps every slider page alive: with 4 items the limit is 3.
                                    // With a single item the limit is 0, which ViewPager raises to
                                    // its minimum of 1.
                                    sliderPager.setOffscreenPageLimit(sliderItems.size() - 1);

                                    // Advances the slider, wrapping back to the first page
                                    sliderRunnable = () -> {
                                        // Example with 3 pages: at position 2 it jumps back to 0
                                        // with animation, and at 0 or 1 it moves one page forward.
                                        if (sliderPager.getCurrentItem() == sliderAdapter.getCount() - 1) {
                                            sliderPager.setCurrentItem(0, true);
                                        }
                                        else {
                                            sliderPager.setCurrentItem(sliderPager.getCurrentItem() + 1, true);
                                        }
                                    };

                                    // A single slide is never auto-advanced; otherwise the first
                                    // move happens after 600 ms and then every 3000 ms.
                                    if (sliderAdapter.getCount() > 1) {
                                        sliderTimer = new Timer();
                                        sliderTimer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                // Only posts the runnable, so the page change itself
                                                // runs on the handler's thread and not on the Timer
                                                // thread.
                                                handler.post(sliderRunnable);
                                            }
                                        }, 600, 3000);
                                    }
                                }
                                else {
                                    sliderLayout.setVisibility(View.GONE);
                                }

                                if (portraitItems.size() != 0) {
                                    portraitEmptyText.setVisibility(View.GONE);
                                    // The portrait title string passed here is the same one
                                    // openPortraitStatusList uses for the toolbar title and
                                    // fragment tag.
                                    portraitAdapter = new PortraitStatusAdapter(getActivity(), portraitItems, statusClickListener, getResources().getString(R.string.portrait_status));
                                    portraitRecycler.setAdapter(portraitAdapter);
                                }
                                else {
                                    portraitEmptyText.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                        }
                    }
                    // As in the landscape callback, the portrait spinner is hidden after every
                    // success, whatever the body held.
                    portraitProgress.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    portraitProgress.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                    }
                }
            });
        }
    }

    /**
     * The layout argument is accepted to match the click listener's shape, and the detail screen
     * receives the id, type, status type and position in its arguments.
     */
    private void openStatusDetail(int position, String tag, String type, String statusType, String id, String layout) {

        Fragment fragment = new StatusDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("type", type);
        bundle.putString("status_type", statusType);
        bundle.putInt("position", position);
        fragment.setArguments(bundle);

        // Requires the fragment to be attached, since getActivity() supplies the fragment manager.
        final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // add rather than replace keeps this fragment and its loaded lists under the detail
        // screen, and the click's tag names both the fragment and its back-stack entry, so Back
        // returns here.
        transaction.add(R.id.frameLayout_main, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    private void scrollToTop(View view) {
        // Jumps straight to the top without animation; the clicked view is not needed for that.
        scrollView.scrollTo(0, 0);
    }

    private void openPortraitStatusList(View view) {

        String tag = getResources().getString(R.string.portrait_status);
        // Sets the static toolbar held by MainActivity to the portrait label before the list
        // opens, and the same label becomes the fragment's "type" argument and tag.
        MainActivity.toolbar.setTitle(tag);

        Fragment fragment = new PortraitStatusFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", tag);
        fragment.setArguments(bundle);

        final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frameLayout_main, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    /**
     * Delivered by EventBus while registered; an item matches only when both its id and status
     * type equal the event's, and every matching landscape item is updated, not just the first.
     */
    @Subscribe
    public void getMessage(StatusUpdateEvent event) {
        if (landscapeAdapter != null) {
            for (int i = 0; i < landscapeItems.size(); i++) {
                if (landscapeItems.get(i).getId().equals(event.getId()) &&
                        landscapeItems.get(i).getStatusType().equals(event.getStatusType())) {

                    // Unknown actions change no field, but the matching row is still redrawn by
                    // the notify below.
                    switch (event.getAction()) {
                        case "all":
                            landscapeItems.get(i).setViewCount(event.getViewCount());
                            // "all" also updates the like fields below
                        case "like":
                            landscapeItems.get(i).setLikeCount(event.getLikeCount());
                            landscapeItems.get(i).setLiked(event.getLiked());
                            break;
                        case "view":
                            landscapeItems.get(i).setViewCount(event.getViewCount());
                            break;
                        default:
                            break;
                    }
                    landscapeAdapter.notifyItemChanged(i);
                }
            }
        }
    }

    @Subscribe
    public void getNotify(NotifyEvent event) {

        // Nothing is updated unless both adapters exist, so a portrait favourite change is ignored
        // while the landscape list is still empty.
        if (portraitAdapter != null && landscapeAdapter != null) {

            // The comparison is exact and case-sensitive; any other layout type is applied to the
            // landscape list.
            if (event.getLayoutType().equals("Portrait")) {
                for (int i = 0; i < portraitItems.size(); i++) {
                    if (portraitItems.get(i).getId().equals(event.getId()) &&
                            portraitItems.get(i).getStatusType().equals(event.getStatusType())) {
                        portraitItems.get(i).setFavourite(event.getFavourite());
                        portraitAdapter.notifyItemChanged(i);
                    }
                }
            }
            else {
                for (int i = 0; i < landscapeItems.size(); i++) {
                    if (landscapeItems.get(i).getId().equals(event.getId()) &&
                            landscapeItems.get(i).getStatusType().equals(event.getStatusType())) {
                        landscapeItems.get(i).setFavourite(event.getFavourite());
                        landscapeAdapter.notifyItemChanged(i);
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Passing the container with false gives the root its layout params without attaching it,
        // since the fragment manager attaches the returned view.
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.home_fragment, container, false);

        // Paired with unregister in onDestroyView; EventBus throws if the same subscriber is
        // registered twice, so the two calls must stay matched.
        EventBusHolder.getEventBus().register(this);
        // Hides the floating button kept in HomeFragment2's static field, when that field is set.
        if (HomeFragment2.fab != null) {
            HomeFragment2.fab.setVisibility(View.GONE);
        }

        statusClickListener = (position, tag, type, statusType, id, layout) -> {
            openStatusDetail(position, tag, type, statusType, id, layout);
        };

        // The helper is built before any request, because requestHome and requestLandscape call it
        // straight away at the end of this method.
        connectionHelper = new ConnectionHelper(getActivity(), statusClickListener, null, null);
        int width = connectionHelper.getScreenWidth();

        portraitItems = new ArrayList<>();
        landscapeItems = new ArrayList<>();
        sliderItems = new ArrayList<>();

        layoutAnimation = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_animation_fall_down);
        sliderPager = root.findViewById(R.id.slider_home);
        // Sizes are in pixels: on a screen 1080 pixels wide the slider is 1080 by 640.
        sliderPager.setLayoutParams(new RelativeLayout.LayoutParams(width, width / 2 + 100));
        scrollView = root.findViewById(R.id.nestedScrollView_home);
        floatingButton = root.findViewById(R.id.fab_home);
        portraitEmptyText = root.findViewById(R.id.textView_por_home);
        landscapeEmptyText = root.findViewById(R.id.textView_landscape_home);
        portraitProgress = root.findViewById(R.id.progressbar_por_home);
        landscapeProgress = root.findViewById(R.id.progressbar_landscape_home);
        portraitRecycler = root.findViewById(R.id.recyclerView_portrait_home);
        landscapeRecycler = root.findViewById(R.id.recyclerView_landscape_home);
        sliderLayout = root.findViewById(R.id.rel_slider_home);
        Button portraitButton = root.findViewById(R.id.button_portrait_home);

        // Both empty texts start hidden, and each response shows one only when its section came
        // back empty.
        portraitEmptyText.setVisibility(View.GONE);
        landscapeEmptyText.setVisibility(View.GONE);

        final LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        portraitRecycler.setLayoutManager(horizontalLayoutManager);
        // Not focusable, so the recycler does not take focus and make the outer scroll view jump
        // to it when its items arrive.
        portraitRecycler.setFocusable(false);
        // Nested scrolling is turned off so the outer NestedScrollView alone scrolls, and the end
        // of the landscape list is detected from the scroll view's position.
        portraitRecycler.setNestedScrollingEnabled(false);

        final LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(getContext());
        landscapeRecycler.setLayoutManager(verticalLayoutManager);
        landscapeRecycler.setFocusable(false);
        landscapeRecycler.setNestedScrollingEnabled(false);

        // Loads the next landscape page once scrolled down to the bottom
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                // The bottom is reached when scrollY is at least the last child's height minus the
                // view's height: with a 3000 pixel child in an 1800 pixel view, that is scrollY
                // 1200 or more, and only while scrolling down.
                if (v.getChildAt(v.getChildCount() - 1) != null) {
                    if (scrollY >= v.getChildAt(v.getChildCount() - 1).getMeasuredHeight() - v.getMeasuredHeight() && scrollY > oldScrollY) {

                        // Example: with 20 items, the first visible at 0 and 20 laid out, 0 plus
                        // 20 reaches 20 and the next page is requested.
                        int visibleItemCount = verticalLayoutManager.getChildCount();
                        int totalItemCount = verticalLayoutManager.getItemCount();
                        int firstVisibleItem = verticalLayoutManager.findFirstVisibleItemPosition();
                        // The scroll-to-top button appears only once the landscape list holds more
                        // than 5 items.
                        if (totalItemCount > 5) {
                            floatingButton.show();
                        } else {
                            floatingButton.hide();
                        }

                        if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {
                            if (!endReached) {
                                // Captured now, before the delay, so the later notify starts at
                                // the first item of the new page.
                                loadedCount = landscapeItems.size();
                                // The page number is raised in loadLandscapeStatus, 1000 ms
                                // later, so it only changes when the request is actually sent.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        requestLandscape();
                                    }
                                }, 1000);
                            } else {
                                // endReached is set only while landscapeAdapter exists, so the
                                // adapter is not null on this branch.
                                landscapeAdapter.hideLoading();
                            }
                        }
                    }
                }
            }
        });

        // The button only scrolls the outer view back to the top.
        floatingButton.setOnClickListener(v -> scrollToTop(v));
        // Opens the full portrait list on top of this screen.
        portraitButton.setOnClickListener(v -> openPortraitStatusList(v));

        // The two requests run on separate clients and fill separate lists and views, so either
        // may finish first.
        requestHome();
        requestLandscape();

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops event delivery and the slider timer together with the view, so no later event or
        // page change reaches views that are gone.
        EventBusHolder.getEventBus().unregister(this);
        if (sliderTimer != null) {
            sliderTimer.cancel();
        }
    }
}
