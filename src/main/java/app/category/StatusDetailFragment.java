/*
 * Shows one status (image, gif, quote or video) by its id: it fetches the status from the server,
 * fills the detail screen, and handles likes, favourites, downloads, follows, comments, sharing,
 * related items and video playback. onCreateView binds the views, builds a ConnectionHelper whose
 * action listener routes back into handleAction, and calls loadStatus. The load callback builds
 * statusItem and only then attaches most click handlers, so those actions cannot run before a
 * status exists. Each request built here posts one base64-encoded JSON "data" field made from a
 * RequestSigner plus a method_name. Changes go out on the shared event bus as StatusUpdateEvent,
 * NotifyEvent or DownloadEvent, and this fragment subscribes to those and to comment and playback
 * events, so it also reacts to what it posts itself.
 */
package app.category;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import app.adapter.CommentAdapter;
import app.adapter.PortraitStatusAdapter;
import app.listener.ActionListener;
import app.listener.FavoriteCallback;
import app.listener.ItemClickListener;
import app.listener.MessageListener;

import app.model.CommentItem;
import app.model.StatusItem;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenlemex.status2021.R;
import com.zenlemex.status2021.activity.AllComment;
import com.zenlemex.status2021.activity.Login;
import com.zenlemex.status2021.activity.MainActivity;
import com.zenlemex.status2021.activity.ViewImage;
import com.zenlemex.status2021.util.ApiConfig;
import com.zenlemex.status2021.util.BooleanFlag;
import com.zenlemex.status2021.util.CommentAddedEvent;
import com.zenlemex.status2021.util.CommentRemovedEvent;
import com.zenlemex.status2021.util.ConnectionHelper;
import com.zenlemex.status2021.util.DownloadEvent;
import com.zenlemex.status2021.util.EventBusHolder;
import com.zenlemex.status2021.util.NotifyEvent;
import com.zenlemex.status2021.util.RequestSigner;
import com.zenlemex.status2021.util.SourceHolder;
import com.zenlemex.status2021.util.StatusUpdateEvent;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusDetailFragment extends Fragment {

    /**
     * position is the list index received in the arguments. It is echoed back in every
     * StatusUpdateEvent so the list that opened this screen can update that row. The screen sizes
     * come from connectionHelper and drive every image and player layout below.
     */
    private int position,screenWidth,screenHeight;
    /**
     * Loaded once in onCreateView and shared by every button that bounces when tapped; each click
     * handler starts it on its own view before doing its work.
     */
    private Animation bounceAnim;
    /**
     * The owner's card; its click opens the owner's upload list over this screen.
     */
    private MaterialCardView userCard;
    /**
     * Labels filled by loadStatus. The count labels are rewritten later by countView, likeStatus
     * and the bus subscribers, through formatCount in some paths and as raw strings in others.
     * followButton is a text view used as a button whose text flips between follow and unfollow.
     */
    private MaterialTextView viewCountText,likeCountText,downloadCountText,quoteText,noDataText,
    followButton,commentCountText,userNameText;

    /**
     * Action and share icons. fullscreenButton gets its click handler in onCreateView. The others
     * get theirs at the end of a successful load, and each later load replaces them with handlers
     * that capture that load's ad flags.
     */
    private ImageView downloadButton,fullscreenButton,statusImage,
     playButton,likeButton,favButton,commentButton,twitterButton,whatsappButton,
     instagramButton,facebookButton,moreButton;

    /**
     * profileImage shows the status owner's avatar. commentProImage shows the logged-in user's
     * avatar, read from shared preferences, beside the comment box.
     */
    private CircleImageView profileImage,commentProImage;

    /**
     * Holds the draft comment; it is cleared only after the server confirms the comment was added,
     * so a failed post keeps the text for a retry.
     */
    private TextInputEditText commentInput;

    /**
     * progressBar covers loadStatus and is hidden on both success and failure. playerProgressBar
     * is shown by playVideo and hidden by the player listener.
     */
    private ProgressBar progressBar,playerProgressBar;
    /**
     * Created in onCreateView and reused by every followUser call. FetchVideo and FetchImage each
     * declare their own dialog under the same name, which hides this field inside those classes.
     */
    private ProgressDialog progressDialog;
    /**
     * Used only to hide the soft keyboard before a comment is posted.
     */
    private InputMethodManager imm;
    /**
     * Stays hidden until playVideo shows it and is hidden again by showStatusDetails.
     */
    private PlayerView playerView;
    /**
     * Rebuilt on every playVideo call; releasePlayer stops and frees it.
     */
    private SimpleExoPlayer player;
    /**
     * isFirstPlay limits video view counting to one per fragment instance. isFullscreen is flipped
     * by fullscreenButtonClick and forced back to false by getPlay.
     */
    private boolean isFullscreen = false,isFirstPlay = true;

    /**
     * imageLayout is hidden while fullscreen is on. relatedLayout is shown only when the load
     * returned at least one related item.
     */
    private RelativeLayout imageLayout,relatedLayout;
    /**
     * Opens the full related list for the current status's category and layout.
     */
    private MaterialButton relatedButton;
    /**
     * downloadLayout is hidden for quotes. commentLayout is visible only while the comment list is
     * non-empty. detailLayout is hidden in fullscreen. parentLayout stays hidden until the first
     * successful load.
     */
    private LinearLayout downloadLayout,commentLayout,detailLayout,parentLayout;

    /**
     * Created once in onCreateView, and this same list object is handed to whichever related
     * adapter a load builds. It is cleared and refilled by each loadStatus and updated in place by
     * the NotifyEvent subscriber.
     */
    private List<StatusItem> relatedItems;

    /**
     * Built per fragment in onCreateView with this screen's listeners, so its ad and open-status
     * callbacks come back to this instance.
     */
    private ConnectionHelper connectionHelper;
    /**
     * recyclerView is the horizontal related strip. recyclerViewComment is the vertical list of
     * recent comments; both have nested scrolling turned off so they move with the parent.
     */
    private RecyclerView recyclerView,recyclerViewComment;
    /**
     * Forwards a tapped related item to relatedOnclick. It is also given to ConnectionHelper and
     * to each related adapter built in loadStatus.
     */
    private ItemClickListener openStatusListener;

    /**
     * Set only when the loaded status is Portrait. The NotifyEvent subscriber notifies whichever
     * of the two related adapters is non-null.
     */
    private PortraitStatusAdapter relatedPortraitAdapter;
    /**
     * Set for any layout other than Portrait, even though it uses the same adapter class as the
     * portrait field.
     */
    private PortraitStatusAdapter relatedLandscapeAdapter;

    /**
     * Built by loadStatus when the status arrives with comments, or by addComment for the first
     * comment on an empty status. It is given statusItem.getComments(), and the code adds to or
     * removes from that list and then calls notifyDataSetChanged.
     */
    private CommentAdapter commentAdapter;

    /**
     * Null until the first successful loadStatus and replaced as a whole on each later one.
     * getPlay and the event subscribers check it for null before use.
     */
    private StatusItem statusItem;

    /**
     * statusId and status_type come from the fragment arguments. Events are posted only while the
     * loaded status still has statusId as its id. The image share helpers pick their MIME type from
     * status_type, not from the loaded item's type.
     */
    private String statusId,status_type;

    /**
     * Shows the player and its spinner, releases the previous player, builds a new one on every
     * call, binds it to playerView and feeds it the status video URL. Callers that leave the
     * screen go through releasePlayer first, and onDestroy releases the last one.
     */
    private void playVideo() {
        // Frees any earlier instance before the field is overwritten, so replaying, or starting
        // again after an ad, does not leave two players decoding at once.
        releasePlayer();
        playerView.setVisibility(View.VISIBLE);
        playerProgressBar.setVisibility(View.VISIBLE);
        // A fresh track selector and builder are made per call, because the previous player was
        // released and cannot be reused.
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(getActivity());
        SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(getActivity());
        builder.setTrackSelector(trackSelector);
        player = builder.build();
        playerView.setPlayer(player);
        // The user agent is built from the app's display name, which the data source sends on each
        // HTTP request for the video.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getActivity(),
                Util.getUserAgent(getActivity(), getResources().getString(R.string.app_name)));
        // Streams the single file at the status video URL. statusItem must already be loaded,
        // which holds for the play button because its handler is attached only after a successful
        // load.
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(statusItem.getVideoUrl()));
        // Prepares and then sets play-when-ready, so playback starts as soon as enough data has
        // buffered, with no further call.
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
        // The listener lives as long as this player; releasing the player in playVideo or
        // releasePlayer drops it as well.
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // playWhenReady is set true just above, so the first state change of any kind
                // hides the spinner, not only the change to ready.
                if (playWhenReady) {
                    playerProgressBar.setVisibility(View.GONE);
                }
                // playback ended; count the view only once
                if (playbackState == Player.STATE_ENDED && isFirstPlay) {
                    isFirstPlay = false;
                    // Guests and the owner of the status are never counted. isFirstPlay is cleared
                    // for them too, so a later replay in the same instance never sends a view
                    // either.
                    if (connectionHelper.isLoggedIn() && !connectionHelper.getUserId().equals(statusItem.getOwnerId())) {
                        countView(connectionHelper.getUserId());
                    }
                }
            }
        });
    }
    /**
     * Stops and frees the current player, if any, so no audio keeps playing when the user shares,
     * navigates, leaves or sees an ad. playVideo builds a new one the next time it runs.
     */
    private void releasePlayer() {
        if (player != null) {
            player.setPlayWhenReady(false);
            player.stop();
            player.release();
        }
    }
    /**
     * Shares the loaded status to one of four target keys. Quotes are sent directly as plain text.
     * Images and gifs go through FetchImage and all other types through FetchVideo, which first
     * download the file to the cache and then call the matching share helper. Each branch checks
     * with connectionHelper that the target app is installed, and an unknown key matches no case
     * and does nothing. The player is released and the detail blocks restored before anything
     * opens.
     */
    private void shareButtonClick(String target) {
        showStatusDetails();
        releasePlayer();
        Intent intent;
        if (connectionHelper.isConnected()) {
            String statusType = statusItem.getStatusType();
            switch (target){
                case "facebook":
                    // For the "facebook" key, a quote goes to a separate messaging package checked
                    // by isMessengerInstalled, while media go to the main package checked by
                    // isFacebookInstalled.
                    if (statusType.equals("quote")) {
                        if (connectionHelper.isMessengerInstalled()) {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.setPackage("com.facebook.orca");
                            intent.putExtra(Intent.EXTRA_TEXT, statusItem.getTitle());
                            startActivity(intent);
                        } else {
                            connectionHelper.showMessage(getResources().getString(R.string.please_install_fb_messenger));
                        }
                    } else {
                        if (connectionHelper.isFacebookInstalled()) {
                            // Any type other than image or gif, including an unknown one, takes
                            // the video download path. The same split is used in every target
                            // below.
                            if (statusType.equals("image") || statusType.equals("gif"))
                                new FetchImage().execute(statusType, "facebook");
                            else
                                new FetchVideo().execute("facebook");
                        } else {
                            connectionHelper.showMessage(getResources().getString(R.string.please_install_facebook));
                        }
                    }
                    break;

                case "instagram":
                    if (connectionHelper.isInstagramInstalled()) {
                        if (statusType.equals("quote")) {
                            // A failed launch of this text share is caught, and the exception text
                            // is shown in a toast.
                            try {
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.setPackage("com.instagram.android");
                                intent.putExtra(Intent.EXTRA_TEXT, statusItem.getTitle());
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (statusType.equals("image") || statusType.equals("gif"))
                                new FetchImage().execute(statusType, "instagram");
                            else
                                new FetchVideo().execute("instagram");
                        }
                    } else {
                        connectionHelper.showMessage(getResources().getString(R.string.please_install_instagram));
                    }
                    break;

                case "whatsapp":
                    if (connectionHelper.isWhatsappInstalled()) {
                        if (statusType.equals("quote")) {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.setPackage("com.whatsapp");
                            intent.putExtra(Intent.EXTRA_TEXT, statusItem.getTitle());
                            startActivity(intent);
                        } else {
                            if (statusType.equals("image") || statusType.equals("gif"))
                                new FetchImage().execute(statusType, "whatsapp");
                            else
                                new FetchVideo().execute("whatsapp");
                        }
                    } else {
                        connectionHelper.showMessage(getResources().getString(R.string.please_install_whatsapp));
                    }
                    break;

                case "twitter":
                    if (connectionHelper.isTwitterInstalled()) {
                        if (statusType.equals("quote")) {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.setPackage("com.twitter.android");
                            intent.putExtra(Intent.EXTRA_TEXT, statusItem.getTitle());
                            // Unlike the other text shares, this one opens a chooser titled "Share
                            // to", still limited to the one package by setPackage.
                            startActivity(Intent.createChooser(intent, "Share to"));
                        } else {
                            if (statusType.equals("image") || statusType.equals("gif"))
                                new FetchImage().execute(statusType, "twitter");
                            else
                                new FetchVideo().execute("twitter");
                        }
                    } else {
                        connectionHelper.showMessage(getResources().getString(R.string.please_install_twitter));
                    }
                    break;
            }
        } else {
            // Offline: nothing is downloaded or launched, and only the connection message is
            // shown.
            connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
        }
    }
    /**
     * Reports one view to the server. On success it adds one to the count stored in statusItem
     * instead of reading a total from the reply. It is called by the player listener when a video
     * ends, and by loadStatus for quotes, images and gifs whenever the user is logged in. Example:
     * a stored count of "41" becomes 42, the label shows formatCount(42), and a "view"
     * StatusUpdateEvent carries "42".
     */
    private void countView(String user_id) {
        if (getActivity() != null) {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            // Gson turns the RequestSigner fields into a JSON object, the call-specific properties
            // are added to it, and the whole object is base64-encoded into the single "data" form
            // field. Every request in this class is built this way.
            JsonObject jsParams = (JsonObject) new Gson().toJsonTree(new RequestSigner(getActivity()));
            jsParams.addProperty("method_name", "single_status_view_count");
            jsParams.addProperty("post_id", statusItem.getId());
            jsParams.addProperty("user_id", user_id);
            jsParams.addProperty("owner_id", statusItem.getOwnerId());
            jsParams.addProperty("type", statusItem.getStatusType());
            params.put("data", RequestSigner.base64Encode(jsParams.toString()));

            client.post(ApiConfig.API_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Replies can arrive after the fragment has detached. When getActivity() is
                    // null the reply is dropped with no UI update and no message.
                    if (getActivity() != null) {
                        String res = new String(responseBody);
                        try {
                            JSONObject mainJson = new JSONObject(res);
                            // Error envelope: when ERROR_KEY is present, "status" and "message"
                            // sit at the top level. Status "-2" goes to showSessionMessage and any
                            // other status to showMessage. Every handler in this class repeats
                            // this check.
                            if (mainJson.has(ApiConfig.ERROR_KEY)) {
                                String status = mainJson.getString("status");
                                String message = mainJson.getString("message");
                                if (status.equals("-2")){
                                    connectionHelper.showSessionMessage(message);
                                } else {
                                    connectionHelper.showMessage(message);
                                }
                            }else {
                                JSONObject jsonObject = mainJson.getJSONObject(ApiConfig.DATA_KEY);
                                // The message value itself is not used, but getString throws when
                                // the key is missing, so such a reply lands in the JSONException
                                // branch and shows the failure message.
                                jsonObject.getString("msg");
                                String success = jsonObject.getString("success");
                                if (success.equals("1")) {
                                    // Adds one to the count held since the load. A view counted
                                    // elsewhere meanwhile is not reflected until the next load.
                                    int view_count = Integer.parseInt(statusItem.getViewCount()) + 1;
                                    statusItem.setViewCount(String.valueOf(view_count));
                                    viewCountText.setText(connectionHelper.formatCount(view_count));
                                    if(statusId.equals(statusItem.getId())) {
                                        // Action "view" with empty strings for the like count and
                                        // liked fields; subscribers handling "view", including
                                        // this fragment's own, read only the view count.
                                        StatusUpdateEvent updateEvent = new StatusUpdateEvent(statusItem.getId()
                                                , "view", statusItem.getLayout(), statusItem.getStatusType(), statusItem.getViewCount(), "", "", position);
                                        EventBusHolder.getEventBus().post(updateEvent);
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));

                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (getActivity() != null) {
                        connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                    }

                }


            });
        }
    }
    /**
     * Broadcasts the freshly loaded view count, like count and liked state with action "all", so a
     * list row opened earlier picks up values that changed on the server. loadStatus calls it once
     * for each successful load, after the owner card is filled.
     */
    private void publishNotify(){
        if (statusId.equals(statusItem.getId())) {
            StatusUpdateEvent updateEvent = new StatusUpdateEvent(
                    statusItem.getId(),
                    "all",
                    statusItem.getLayout(),
                    statusItem.getStatusType(),
                    statusItem.getViewCount(),
                    statusItem.getLikeCount(),
                    statusItem.getLiked(),
                    position);
            EventBusHolder.getEventBus().post(updateEvent);
        }
    }
    /**
     * Hides the player and brings back the image and detail blocks, undoing what playVideo and
     * fullscreen mode hid. The null check on fullscreenButton skips the work until onCreateView
     * has bound the views. It does not touch isFullscreen, orientation or view sizes;
     * fullscreenButtonClick and getPlay handle those.
     */
    private void showStatusDetails() {
        if (fullscreenButton != null) {
            playerView.setVisibility(View.GONE);
            imageLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Downloads the status video into the app's external cache as "file" + id + ".mp4", so id "12"
     * gives file12.mp4, behind a cancellable percentage dialog, then hands the file to the share
     * helper named by its one argument. A file already cached under that name is reused without
     * downloading, so sharing the same status again skips the wait. As an inner class it reads
     * statusItem and calls the fragment's helpers directly.
     */
    @SuppressLint("StaticFieldLeak")
    public class FetchVideo extends AsyncTask<String, String, String> {
        /**
         * Created in onPreExecute on the UI thread and dismissed in onPostExecute or by its cancel
         * button.
         */
        private ProgressDialog progressDialog;
        private String cacheDirPath;
        private String shareTo;
        private File cacheDownload;


        /**
         * Runs off the UI thread. Every failure ends in the catch below, and the result is judged
         * later only by whether the cache file exists.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(statusItem.getVideoUrl());
                String id = statusItem.getId();
                // Kept in a field because onPostExecute receives only the unused result and must
                // still pick the target.
                shareTo = params[0];
                cacheDirPath = getActivity().getExternalCacheDir().getAbsolutePath();
                String fileName = "file" + id + ".mp4";
                cacheDownload = new File(cacheDirPath, fileName);
                if (!cacheDownload.exists()) {
                    URLConnection connection = url.openConnection();
                    // Asks for an unencoded body, so the reported content length matches the bytes
                    // read and the percentage stays meaningful.
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.connect();
                    int lengthOfFile = connection.getContentLength();
                    // The length and the bytes come from the same connection.
                    try (InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);
                         OutputStream output = new FileOutputStream(cacheDownload)) {
                        byte[] data = new byte[1024];
                        long total = 0;
                        int count;
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            // total is a long, so total * 100 cannot overflow int arithmetic on
                            // files above about 21 MB. Example: 500,000 of 2,000,000 bytes gives
                            // 500000 * 100 / 2000000 = 25 percent.
                            progressDialog.setProgress((int) (total * 100 / lengthOfFile));
                            output.write(data, 0, count);
                        }
                        output.flush();
                    }
                } else {
                    //File exists in cache
                    Log.d("File_name", "File_name");
                }

            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                // A failed or partial download leaves no file, so it is neither shared nor reused
                if (cacheDownload != null) {
                    cacheDownload.delete();
                }
            }
            // The return value is ignored; onPostExecute checks the file itself.
            return null;

        }

        /**
         * Runs on the UI thread after a download or a cache hit. A cancelled task does not get
         * here, because AsyncTask calls onCancelled instead of onPostExecute after cancel.
         */
        @Override
        protected void onPostExecute(String unused) {
            progressDialog.dismiss();
            if (cacheDownload == null || !cacheDownload.exists()) {
                connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                return;
            }
            // A shareTo value that matches no case leaves the downloaded file in the cache,
            // unused.
            switch (shareTo) {
                case "facebook":
                    shareVideoToFacebook(cacheDownload.toString());
                    break;

                case "instagram":
                    shareVideoToInstagram(cacheDownload);
                    break;

                case "whatsapp":
                    shareVideoToWhatsapp(cacheDownload.toString());
                    break;

                case "twitter":
                    shareVideoToTwitter(cacheDownload.toString());
                    break;
            }
        }

        /**
         * Builds a 0-to-100 horizontal dialog that the back key cannot close. Its cancel button
         * deletes any partial file and calls cancel(true), which requests interruption of the
         * background thread.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(getResources().getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_dialog), (dialog, whichButton) -> {
                // cacheDownload is assigned only inside doInBackground, so a cancel before that
                // point has no file to delete.
                if (cacheDownload != null) {
                    cacheDownload.delete();
                }
                dialog.dismiss();
                cancel(true);
            });
            progressDialog.show();
            super.onPreExecute();
        }
    }
    /**
     * Same flow as FetchVideo, but for the image URL and with two arguments: the status type,
     * which picks the extension, and the target key. Type "image" gives .jpg and any other type
     * gives .gif, so id "7" with type "gif" caches file7.gif. A cached file with that name is
     * shared without downloading again.
     */
    @SuppressLint("StaticFieldLeak")
    public class FetchImage extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialog;
        private String cacheDirPath;
        private String statusType;
        private String shareTo;
        private File cacheDownload;


        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(statusItem.getImageUrl());
                String id = statusItem.getId();
                statusType = params[0];
                shareTo = params[1];
                cacheDirPath = getActivity().getExternalCacheDir().getAbsolutePath();
                String extension;
                if (statusType.equals("image"))
                    extension = ".jpg";
                else
                    extension = ".gif";
                String fileName = "file" + id + extension;
                cacheDownload = new File(cacheDirPath, fileName);
                if (!cacheDownload.exists()) {
                    URLConnection connection = url.openConnection();
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.connect();
                    int lengthOfFile = connection.getContentLength();
                    try (InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);
                         OutputStream output = new FileOutputStream(cacheDownload)) {
                        byte[] data = new byte[1024];
                        long total = 0;
                        int count;
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            // Same percentage arithmetic as the video download: bytes read times
                            // 100, divided by the content length.
                            progressDialog.setProgress((int) (total * 100 / lengthOfFile));
                            output.write(data, 0, count);
                        }
                        output.flush();
                    }
                } else {
                    //File exists in cache
                    Log.d("File_name", "File_name");
                }
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                // A failed or partial download leaves no file, so it is neither shared nor reused
                if (cacheDownload != null) {
                    cacheDownload.delete();
                }
            }
            return null;

        }

        @Override
        protected void onPostExecute(String unused) {
            progressDialog.dismiss();
            if (cacheDownload == null || !cacheDownload.exists()) {
                connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                return;
            }
            // Three helpers take the File and the "twitter" helper takes its path string; each
            // builds a file Uri from it.
            switch (shareTo) {
                case "facebook":
                    shareImageToFacebook(cacheDownload);
                    break;

                case "instagram":
                    shareImageToInstagram(cacheDownload);
                    break;

                case "whatsapp":
                    shareImageToWhatsapp(cacheDownload);
                    break;

                case "twitter":
                    shareImageToTwitter(cacheDownload.toString());
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(getResources().getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_dialog), (dialog, whichButton) -> {
                if (cacheDownload != null) {
                    cacheDownload.delete();
                }
                dialog.dismiss();
                cancel(true);
            });
            progressDialog.show();
            super.onPreExecute();
        }
    }
    /**
     * Sends the cached image to the one package through a chooser, with the read-grant flag added
     * alongside the stream Uri built by Uri.fromFile.
     */
    private void shareImageToFacebook(File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(status_type.equals("gif") ? "image/gif" : "image/*");
        intent.setPackage("com.facebook.katana");
        Uri uri = Uri.fromFile(file);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_to)));
    }
    /**
     * Same as the other image shares but for the "instagram" package; a failed launch is caught
     * and its exception text is shown in a toast.
     */
    private void shareImageToInstagram(File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(status_type.equals("gif") ? "image/gif" : "image/*");
            intent.setPackage("com.instagram.android");
            Uri uri = Uri.fromFile(file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_to)));
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }
    private void shareImageToTwitter(String file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.setPackage("com.twitter.android");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_to)));
    }
    /**
     * Also attaches, as caption text, a store link built from this app's own package name, so the
     * recipient gets the image plus a link to install the app.
     */
    private void shareImageToWhatsapp(File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(status_type.equals("gif") ? "image/gif" : "image/*");
        intent.setPackage("com.whatsapp");
        Uri uri = Uri.fromFile(file);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + getActivity().getApplication().getPackageName());
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_to)));
    }
    private void shareVideoToFacebook(String file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.setPackage("com.facebook.katana");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_to)));
    }
    /**
     * Uses a story-sharing action instead of ACTION_SEND and starts it only when some activity
     * resolves it, so with no handler nothing happens and no message appears. setFlags replaces
     * any existing flags rather than adding to them. The launch goes through the activity with
     * request code 0, and no result is handled in this class.
     */
    private void shareVideoToInstagram(File file) {
        try {
            Intent intent = new Intent("com.instagram.share.ADD_TO_STORY");
            intent.setDataAndType(Uri.fromFile(file), "video/*");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra("content_url", "");
            Activity activity = getActivity();
            if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                activity.startActivityForResult(intent, 0);
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }
    private void shareVideoToWhatsapp(String file) {
        Uri uri = Uri.fromFile(new File(file));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.setPackage("com.whatsapp");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + getActivity().getApplication().getPackageName());
        startActivity(intent);
    }
    private void shareVideoToTwitter(String file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.setPackage("com.twitter.android");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_to)));
    }
    /**
     * Asks for write-storage permission through Dexter, then saves through
     * connectionHelper.saveStatus when the static downloadEnabled flag allows it, and otherwise
     * shows a try-later toast. The save runs for everyone, but only a logged-in user who does not
     * own the status is counted on the server by countDownload. It is reached from
     * downloadLayoutClick when no ad is due, and from handleAction for the "download" action.
     */
    private void downloadButtonClick() {
        if (connectionHelper.isConnected()) {
            Dexter.withContext(getActivity())
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener() {
                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse response) {

                                    if (ConnectionHelper.downloadEnabled) {
                                        connectionHelper.saveStatus(statusItem.getId(), statusItem.getTitle(), statusItem.getCategoryName(), statusItem.getWatermarkImage(), statusItem.getImageUrl(), statusItem.getVideoUrl(), statusItem.getLayout(), statusItem.getStatusType(), statusItem.getWatermarkOnOff(), statusItem.getFavourite());
                                        if (connectionHelper.isLoggedIn()) {
                                            if (!connectionHelper.getUserId().equals(statusItem.getOwnerId())) {
                                                countDownload(connectionHelper.getUserId());
                                            }
                                        }
                                    } else {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.download_later), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                    connectionHelper.showMessage(getResources().getString(R.string.cannot_use_save_permission));

                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(PermissionRequest permission,
                                                                               PermissionToken token){
                                    // Continues straight to the system prompt without showing any
                                    // explanation screen first.
                                    token.continuePermissionRequest();

                                }
                            }
                    ).check();

        } else {
            connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
        }
    }
    /**
     * Posts a comment. Its reply is read at the top level of the JSON rather than under DATA_KEY
     * as the other handlers do. On success the server's copy of the comment is inserted at index 0
     * of statusItem's comment list, so the newest comment shows first, and the label takes the
     * server's total.
     */
    private void addComment(String user_id, String comment_text) {
        if (getActivity() != null) {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            JsonObject jsParams = (JsonObject) new Gson().toJsonTree(new RequestSigner(getActivity()));
            jsParams.addProperty("method_name", "add_status_comment");
            jsParams.addProperty("comment_text", comment_text);
            jsParams.addProperty("user_id", user_id);
            jsParams.addProperty("post_id", statusItem.getId());
            jsParams.addProperty("type", statusItem.getStatusType());
            params.put("data", RequestSigner.base64Encode(jsParams.toString()));
            client.post(ApiConfig.API_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (getActivity() != null) {
                        String res = new String(responseBody);
                        try {
                            JSONObject mainJson = new JSONObject(res);
                            if (mainJson.has(ApiConfig.ERROR_KEY)) {
                                String status = mainJson.getString("status");
                                String message = mainJson.getString("message");
                                if (status.equals("-2")){
                                    connectionHelper.showSessionMessage(message);
                                } else {
                                    connectionHelper.showMessage(message);
                                }

                            } else {
                                String msg = mainJson.getString("msg");
                                String success = mainJson.getString("success");
                                if (success.equals("1")) {
                                    // Cleared only here, on success; a failure keeps the typed
                                    // text.
                                    commentInput.setText("");
                                    String total_comment = mainJson.getString("total_comment");
                                    String comment_id = mainJson.getString("comment_id");
                                    // These locals hide the method's user_id and comment_text
                                    // parameters and the status_type field inside this block. The
                                    // values stored are the server's echo, not what was sent.
                                    String user_id = mainJson.getString("user_id");
                                    String user_name = mainJson.getString("user_name");
                                    String user_image = mainJson.getString("user_image");
                                    String post_id = mainJson.getString("post_id");
                                    String status_type = mainJson.getString("status_type");
                                    String comment_text = mainJson.getString("comment_text");
                                    String comment_date = mainJson.getString("comment_date");
                                    statusItem.getComments().add(0, new CommentItem(comment_id, user_id, user_name, user_image, post_id, status_type, comment_text, comment_date));
                                    if (statusItem.getComments().size() == 0) {
                                        commentLayout.setVisibility(View.GONE);
                                    } else {
                                        commentLayout.setVisibility(View.VISIBLE);
                                        // The adapter exists only if the status loaded with
                                        // comments, so the first comment on an empty status builds
                                        // it here.
                                        if (commentAdapter == null) {
                                            commentAdapter = new CommentAdapter(getActivity(), statusItem.getComments());
                                            recyclerViewComment.setAdapter(commentAdapter);
                                        } else {
                                            commentAdapter.notifyDataSetChanged();
                                        }
                                    }
                                    
                                    // The "view all" string followed by the server total in
                                    // brackets, for example the label text plus " (5)".
                                    String commentTxt = getResources().getString(R.string.view_all) + " (" + total_comment + ")";
                                    commentCountText.setText(commentTxt);
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                } else {
                                    // A success value other than "1" shows the server's message
                                    // and leaves the input text in place.
                                    connectionHelper.showMessage(msg);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));

                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (getActivity() != null) {
                        connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                    }
                }

            });
        }
    }
    /**
     * Queues a pop for every back stack entry, so the search results can replace the main frame
     * without stacking over earlier screens.
     */
    private void clearStack() {

        // popBackStack is asynchronous, so the count read in the loop condition stays the same
        // while the loop runs. With 3 entries, 3 pops are queued.
        for (int i = 0; i < getActivity().getSupportFragmentManager().getBackStackEntryCount(); ++i) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
    /**
     * Fills the owner card: the avatar only when a URL is present, a verification badge when the
     * flag is "true", and follow or unfollow text, which a guest always sees as follow. It also
     * binds the follow button and is called once per successful load.
     */
    private void backgroundInfo() {
        // An empty URL leaves the avatar view as the layout set it, without starting a Glide load.
        if (!statusItem.getUserImage().equals("")) {
            Glide.with(getActivity().getApplicationContext()).load(statusItem.getUserImage()).placeholder(R.drawable.user_profile).into(profileImage);
        }
        userNameText.setText(statusItem.getUserName());
        if (statusItem.getVerified().equals("true")) {
            userNameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verification, 0);
        }
        if (connectionHelper.isLoggedIn()) {
            if (statusItem.getAlreadyFollow().equals("true")) {
                followButton.setText(getResources().getString(R.string.unfollow));
            } else {
                followButton.setText(getResources().getString(R.string.follow));
            }
        } else {
            followButton.setText(getResources().getString(R.string.follow));
        }

        followButton.setOnClickListener(v -> followUserClick(v));
    }
    /**
     * Loads the status statusId for user_id, where guests send "0". relatedItems is cleared before
     * the request, so any bound related adapter shows an empty list until the response rebuilds
     * it. The progress bar is shown here and hidden on both success and failure.
     */
    private void loadStatus(String statusId, String user_id,String type) {
        // Skipped entirely once the fragment has detached, so the spinner is not shown and the
        // list is not cleared.
        if (getActivity() != null) {
            relatedItems.clear();
            progressBar.setVisibility(View.VISIBLE);
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            JsonObject jsParams = (JsonObject) new Gson().toJsonTree(new RequestSigner(getActivity()));
            jsParams.addProperty("method_name", "single_status");
            jsParams.addProperty("status_id", statusId);
            jsParams.addProperty("user_id", user_id);
            jsParams.addProperty("type", type);
            // The user's language ids go with the request.
            jsParams.addProperty("lang_ids", connectionHelper.getLanguageIds());
            params.put("data", RequestSigner.base64Encode(jsParams.toString()));
            client.post(ApiConfig.API_URL, params, new AsyncHttpResponseHandler() {
                @Override
                @SuppressLint("UseCompatLoadingForDrawables")
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (getActivity() != null) {
                        String res = new String(responseBody);
                        try {

                            JSONObject mainJson = new JSONObject(res);
                            if (mainJson.has(ApiConfig.ERROR_KEY)) {
                                String status = mainJson.getString("status");
                                String message = mainJson.getString("message");
                                if (status.equals("-2")){
                                    connectionHelper.showSessionMessage(message);
                                } else {
                                    connectionHelper.showMessage(message);
                                }

                            } else {
                                // Successful payloads sit under DATA_KEY, and every field below is
                                // read with getString, which throws when a key is missing. Such a
                                // reply reaches the JSONException branch.
                                JSONObject jsonObject = mainJson.getJSONObject(ApiConfig.DATA_KEY);

                                String success = jsonObject.getString("success");
                                // Any success value other than "1" changes nothing on screen
                                // except hiding the spinner, so on a first load parentLayout stays
                                // hidden.
                                if (success.equals("1")) {

                                    String id = jsonObject.getString("id");
                                    String status_type = jsonObject.getString("status_type");
                                    String status_layout = jsonObject.getString("status_layout");
                                    String category_name = jsonObject.getString("category_name");
                                    String cat_id = jsonObject.getString("cat_id");
                                    String status_title = jsonObject.getString("status_title");
                                    String video_url = jsonObject.getString("video_url");
                                    String status_thumbnail_b = jsonObject.getString("status_thumbnail_b");
                                    String status_thumbnail_s = jsonObject.getString("status_thumbnail_s");
                                    String quote_bg = jsonObject.getString("quote_bg");
                                    String quote_font = jsonObject.getString("quote_font");
                                    String total_likes = jsonObject.getString("total_likes");
                                    String total_download = jsonObject.getString("total_download");
                                    String total_viewer = jsonObject.getString("total_viewer");
                                    String already_like = jsonObject.getString("already_like");
                                    String user_id = jsonObject.getString("user_id");
                                    String user_name = jsonObject.getString("user_name");
                                    String user_image = jsonObject.getString("user_image");
                                    String already_follow = jsonObject.getString("already_follow");
                                    String is_verified = jsonObject.getString("is_verified");
                                    String total_comment = jsonObject.getString("total_comment");
                                    String watermark_image = jsonObject.getString("watermark_image");
                                    String watermark_on_off = jsonObject.getString("watermark_on_off");
                                    String is_favourite = jsonObject.getString("is_favourite");

                                    // The ad flags arrive as strings. Boolean.parseBoolean returns
                                    // true only for "true", ignoring case, so any other value
                                    // means no ad. They are not stored in fields; the click
                                    // lambdas below capture them.
                                    boolean video_views_status_ad = Boolean.parseBoolean(jsonObject.getString("video_views_status_ad"));
                                    boolean like_video_status_ad = Boolean.parseBoolean(jsonObject.getString("like_video_status_ad"));
                                    boolean download_video_status_ad = Boolean.parseBoolean(jsonObject.getString("download_video_status_ad"));
                                    boolean like_image_status_ad = Boolean.parseBoolean(jsonObject.getString("like_image_status_ad"));
                                    boolean download_image_status_ad = Boolean.parseBoolean(jsonObject.getString("download_image_status_ad"));
                                    boolean like_gif_points_status_ad = Boolean.parseBoolean(jsonObject.getString("like_gif_points_status_ad"));
                                    boolean download_gif_status_ad = Boolean.parseBoolean(jsonObject.getString("download_gif_status_ad"));
                                    boolean like_quotes_status_ad = Boolean.parseBoolean(jsonObject.getString("like_quotes_status_ad"));


                                    // Each related entry becomes a StatusItem built with a
                                    // different, shorter constructor than the main item, and the
                                    // entries are appended to the same relatedItems list that any
                                    // bound related adapter holds.
                                    JSONArray relatedArray = jsonObject.getJSONArray("related");
                                    for (int i = 0; i < relatedArray.length(); i++) {

                                        JSONObject relatedObject = relatedArray.getJSONObject(i);

                                        String rel_id = relatedObject.getString("id");
                                        String rel_status_type = relatedObject.getString("status_type");
                                        String rel_status_title = relatedObject.getString("status_title");
                                        String rel_status_layout = relatedObject.getString("status_layout");
                                        String rel_status_thum_b = relatedObject.getString("status_thumbnail_b");
                                        String rel_status_thum_s = relatedObject.getString("status_thumbnail_s");
                                        String rel_total_likes = relatedObject.getString("total_likes");
                                        String rel_total_views = relatedObject.getString("total_viewer");
                                        String rel_category_name = relatedObject.getString("category_name");
                                        String rel_already_like = relatedObject.getString("already_like");
                                        String rel_quote_bg = relatedObject.getString("quote_bg");
                                        String rel_quote_font = relatedObject.getString("quote_font");
                                        String rel_is_favourite = relatedObject.getString("is_favourite");
                                        relatedItems.add(new StatusItem("",
                                                rel_id,
                                                rel_status_type,
                                                rel_status_title,
                                                rel_status_layout,
                                                rel_status_thum_b,
                                                rel_status_thum_s,
                                                rel_total_views,
                                                rel_total_likes,
                                                rel_already_like,
                                                rel_category_name,
                                                rel_quote_bg,
                                                rel_quote_font,
                                                rel_is_favourite,
                                                "",
                                                ""));
                                    }


                                    // A fresh comment list for this load, which becomes the
                                    // comment list of the new statusItem.
                                    JSONArray commentArray = jsonObject.getJSONArray("user_comments");
                                    List<CommentItem> commentItems = new ArrayList<>();
                                    for (int i = 0; i < commentArray.length(); i++) {

                                        JSONObject commentObject = commentArray.getJSONObject(i);

                                        String comment_id = commentObject.getString("comment_id");
                                        String user_id_comment = commentObject.getString("user_id");
                                        String user_name_comment = commentObject.getString("user_name");
                                        String user_image_comment = commentObject.getString("user_image");
                                        String post_id_comment= commentObject.getString("post_id");
                                        String status_type_comment = commentObject.getString("status_type");
                                        String comment_text = commentObject.getString("comment_text");
                                        String comment_date = commentObject.getString("comment_date");


                                        commentItems.add(new CommentItem(comment_id, user_id_comment, user_name_comment, user_image_comment, post_id_comment, status_type_comment, comment_text, comment_date));
                                    }
                                    // statusItem is replaced only after every field and both
                                    // arrays have parsed. A JSONException anywhere above leaves
                                    // the previous item and screen as they were.
                                    statusItem = new StatusItem("",
                                            id,
                                            cat_id,
                                            status_type,
                                            status_title,
                                            video_url,
                                            status_layout,
                                            status_thumbnail_b,
                                            status_thumbnail_s,
                                            total_viewer,
                                            total_likes,
                                            total_download,
                                            already_like,
                                            category_name,
                                            quote_bg,
                                            quote_font,
                                            user_id,
                                            user_name,
                                            user_image,
                                            already_follow,
                                            is_verified,
                                            total_comment,
                                            watermark_image,
                                            watermark_on_off,
                                            is_favourite,
                                            "",
                                            "",
                                            commentItems);

                                    // The screen becomes visible only now, after a successful
                                    // parse.
                                    noDataText.setVisibility(View.GONE);
                                    parentLayout.setVisibility(View.VISIBLE);

                                    String statusType = statusItem.getStatusType();
                                    // Skipped when the activity's static toolbar field is not set.
                                    if(MainActivity.toolbar != null)
                                    MainActivity.toolbar.setTitle(statusItem.getTitle());

                                    if (statusType.equals("image") || statusType.equals("gif") || statusType.equals("quote")) {
                                        playButton.setVisibility(View.GONE);
                                        if (statusType.equals("quote")) {
                                            // Makes the quote block at least as tall as the screen
                                            // is wide, for example 1080 px on a screen 1080 px
                                            // wide, so a short quote still fills a square.
                                            quoteText.setMinHeight(screenWidth);
                                            statusImage.setVisibility(View.GONE);
                                            downloadLayout.setVisibility(View.GONE);
                                            quoteText.setVisibility(View.VISIBLE);
                                            quoteText.setText(statusItem.getTitle());
                                            // Loads the quote's font from the app's text_font
                                            // asset folder, using the file name the server sent.
                                            Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "text_font/" + statusItem.getFontName());
                                            quoteText.setTypeface(typeface);
                                            // The background colour string from the server goes
                                            // through Color.parseColor, which accepts forms such
                                            // as "#RRGGBB".
                                            quoteText.setBackgroundColor(Color.parseColor(statusItem.getBackgroundColor()));
                                        } else {
                                            statusImage.setVisibility(View.VISIBLE);
                                            quoteText.setVisibility(View.GONE);
                                            if (statusItem.getLayout().equals("Portrait")) {
                                                // Portrait media get the full width and half the
                                                // height plus 140. On a 1080 by 1920 screen that is
                                                // 1080 by 1100, and the landscape branch gives 1080
                                                // by 540.
                                                statusImage.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, (screenHeight / 2) + 140));
                                            } else {
                                                statusImage.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth / 2));
                                            }
                                        }
                                    } else {
                                        // For videos the play button keeps its layout visibility,
                                        // and the player view is sized to match the image so it
                                        // can take the same space.
                                        quoteText.setVisibility(View.GONE);
                                        if (statusItem.getLayout().equals("Portrait")) {
                                            statusImage.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, (screenHeight / 2) + 140));
                                            playerView.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, (screenHeight / 2) + 140));
                                        } else {
                                            statusImage.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth / 2));
                                            playerView.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth / 2));
                                        }
                                    }
                                    
                                    // Non-video statuses count a view as soon as they load; videos
                                    // count one only when playback ends.
                                    if (statusType.equals("quote") || statusType.equals("image") || statusType.equals("gif")) {
                                        if (connectionHelper.isLoggedIn()) {
                                            countView(connectionHelper.getUserId());
                                        }
                                    }
                                    if (statusItem.getStatusType().equals("quote")) {
                                        // Quotes show a different icon because the "facebook" key
                                        // sends quotes to a separate messaging package.
                                        facebookButton.setImageDrawable(getResources().getDrawable(R.drawable.messanger_ic));
                                    } else {
                                        facebookButton.setImageDrawable(getResources().getDrawable(R.drawable.facebook));
                                    }
                                    backgroundInfo();
                                    publishNotify();
                                    if (statusItem.getFavourite().equals("true")) {
                                        favButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_fav_hov));
                                    } else {
                                        if (!connectionHelper.isDarkMode()) {
                                            favButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_fav));
                                        } else {
                                            favButton.setImageDrawable(getResources().getDrawable(R.drawable.fav_white_ic));
                                        }
                                    }
                                    if (statusItem.getLiked().equals("true")) {
                                        likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_hov));
                                    } else {
                                        if (!connectionHelper.isDarkMode()) {
                                            likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_ic));
                                        } else {
                                            likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_white));
                                        }
                                    }
                                    // Portrait related items use the portrait adapter field and all
                                    // others the landscape one. The other adapter field keeps any
                                    // value from an earlier load.
                                    if (relatedItems.size() == 0) {
                                        relatedLayout.setVisibility(View.GONE);
                                    } else {
                                        relatedLayout.setVisibility(View.VISIBLE);
                                        if (statusItem.getLayout().equals("Portrait")) {
                                            // The adapter gets the relatedItems list itself, so
                                            // the later NotifyEvent updates to that list show up
                                            // after notifyItemChanged.
                                            relatedPortraitAdapter = new PortraitStatusAdapter(getActivity(), relatedItems, openStatusListener,"related_single");
                                            recyclerView.setAdapter(relatedPortraitAdapter);
                                        } else {
                                            relatedLandscapeAdapter = new PortraitStatusAdapter(getActivity(), relatedItems, openStatusListener,"related_single");
                                            recyclerView.setAdapter(relatedLandscapeAdapter);
                                        }
                                    }
                                    if (statusItem.getComments().size() == 0) {
                                        commentLayout.setVisibility(View.GONE);
                                    } else {
                                        commentLayout.setVisibility(View.VISIBLE);
                                        // A new comment adapter is built on each load with the
                                        // comments that arrived, replacing any earlier one.
                                        commentAdapter = new CommentAdapter(getActivity(), statusItem.getComments());
                                        recyclerViewComment.setAdapter(commentAdapter);
                                    }
                                    if (connectionHelper.isLoggedIn()) {
                                        // The avatar URL is read straight from shared preferences,
                                        // and a missing or empty value keeps the layout's default
                                        // image.
                                        String userImageLink = connectionHelper.sharedPreferences.getString(connectionHelper.userImageKey, null);
                                        if (userImageLink != null && !userImageLink.equals("")) {
                                            Glide.with(getActivity().getApplicationContext()).load(userImageLink).placeholder(R.drawable.user_profile).into(commentProImage);
                                        }
                                    }
                                    // The counts are formatted through formatCount after parsing
                                    // them as doubles.
                                    viewCountText.setText(connectionHelper.formatCount(Double.parseDouble(statusItem.getViewCount())));
                                    likeCountText.setText(connectionHelper.formatCount(Double.parseDouble(statusItem.getLikeCount())));
                                    // Quotes have no download count; their download block is
                                    // hidden above.
                                    if (!statusType.equals("quote"))
                                        downloadCountText.setText(connectionHelper.formatCount(Double.parseDouble(statusItem.getDownloadCount())));
                                    
                                    // Loads the status image URL for every type. For a quote the
                                    // image view is already hidden, and for a video it shows until
                                    // playback starts.
                                    Glide.with(getActivity().getApplicationContext()).load(statusItem.getImageUrl()).placeholder(R.drawable.placeholder_landscape).into(statusImage);
                                    String commentTxt = getResources().getString(R.string.view_all) + " (" + statusItem.getCommentCount() + ")";
                                    commentCountText.setText(commentTxt);
                                    // The handlers are attached here so none of them can run
                                    // before statusItem exists, and each capture this load's
                                    // statusType and ad flags.
                                    statusImage.setOnClickListener(v -> statusImageClick(statusType,v));


                                    downloadLayout.setOnClickListener(v -> downloadLayoutClick(statusType,download_image_status_ad, download_gif_status_ad, download_video_status_ad,v));
                                    playButton.setOnClickListener(v -> playButtonClick(video_views_status_ad,v));
                                    likeButton.setOnClickListener(v -> likeButtonClick(statusType,like_image_status_ad, like_gif_points_status_ad, like_quotes_status_ad, like_video_status_ad,v));
                                    favButton.setOnClickListener(v -> favButtonClick(v));
                                    whatsappButton.setOnClickListener(v -> whatsappButtonClick(v));
                                    facebookButton.setOnClickListener(v -> facebookButtonClick(v));
                                    instagramButton.setOnClickListener(v -> instagramButtonClick(v));
                                    twitterButton.setOnClickListener(v -> twitterButtonClick(v));
                                    moreButton.setOnClickListener(v -> moreButtonClick(statusType,v));
                                    userCard.setOnClickListener(v -> userCardClick(v));
                                    relatedButton.setOnClickListener(v -> relatedButtonClick(v));
                                    commentCountText.setOnClickListener(v -> commentCountTextClick(v));
                                    commentButton.setOnClickListener(v -> commentButtonClick(v));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                        }
                    }
                    // Runs on every success callback, including error replies and a detached
                    // fragment, so the spinner never stays visible.
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Hidden before the detached check, so the spinner is cleared even when no
                    // message can be shown.
                    progressBar.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                    }
                }

            });
        }
    }
    /**
     * Only images and gifs open the full-screen viewer; taps on quotes and videos do nothing.
     */
    private void statusImageClick(String statusType, View v) {
        if (statusType.equals("image") || statusType.equals("gif")) {
            startActivity(new Intent(getActivity(), ViewImage.class).putExtra("path", statusItem.getImageUrl()));
        }
    }
    /**
     * When the ad flag for the status type is set, the download is not started here. showAd is
     * asked for a "download" ad, and handleAction runs downloadButtonClick for a "download"
     * action. Quotes and unknown types fall to the default case and do nothing, which matches the
     * hidden download block for quotes.
     */
    private void downloadLayoutClick(String statusType, boolean imageAd, boolean gifAd, boolean videoAd, View v) {
        downloadButton.startAnimation(bounceAnim);
        switch (statusType) {
            case "gif":
                if (gifAd) {
                    connectionHelper.showAd("download", "");
                    return;
                }
                break;
            case "image":
                if (imageAd) {
                    connectionHelper.showAd("download", "");
                    return;
                }
                break;
            case "video":
                if (videoAd) {
                    // stop playback when the next action brings up the ad
                    if (ApiConfig.adCount + 1 == ApiConfig.adInterval) {
                        releasePlayer();
                        showStatusDetails();
                    }
                    connectionHelper.showAd("download", "");
                    return;
                }
                break;
            default:
                return;
        }
        downloadButtonClick();
    }
    /**
     * With the ad flag set, playback does not start here; handleAction's default case calls
     * playVideo for a "video_play" action.
     */
    private void playButtonClick(boolean viewAd, View v) {
        playButton.startAnimation(bounceAnim);
        if (viewAd) {
            connectionHelper.showAd("video_play", "");
        } else {
            playVideo();
        }
    }
    /**
     * Only a logged-in user who does not own the status gets past the checks. Owners see a message
     * and guests are sent to Login. Types other than gif, image and quote use the video ad flag,
     * and with no ad due, likeStatus runs at once.
     */
    private void likeButtonClick(String statusType, boolean imageAd, boolean gifAd, boolean quoteAd, boolean videoAd, View v) {
        likeButton.startAnimation(bounceAnim);
        if (connectionHelper.isLoggedIn()) {
            if (!statusItem.getOwnerId().equals(connectionHelper.getUserId())) {
                switch (statusType) {
                    case "gif":
                        if (gifAd) {
                            connectionHelper.showAd("like", "");
                            return;
                        }
                        break;
                    case "image":
                        if (imageAd) {
                            connectionHelper.showAd("like", "");
                            return;
                        }
                        break;
                    case "quote":
                        if (quoteAd) {
                            connectionHelper.showAd("like", "");
                            return;
                        }
                        break;
                    default:
                        if (videoAd) {
                            // stop playback when the next action brings up the ad
                            if (ApiConfig.adCount + 1 == ApiConfig.adInterval) {
                                releasePlayer();
                                showStatusDetails();
                            }
                            connectionHelper.showAd("like", "");
                            return;
                        }
                        break;
                }
                likeStatus();
            } else {
                connectionHelper.showMessage(getResources().getString(R.string.you_have_not_like_video));
            }
        } else {
            showStatusDetails();
            releasePlayer();
            // A static flag on ConnectionHelper, set before opening Login so that code elsewhere
            // can tell a login was asked for from here.
            ConnectionHelper.loginRequested = true;
            startActivity(new Intent(getActivity(), Login.class));
        }
    }
    /**
     * Toggles the favourite through the connectionHelper. An empty isFavourite from the callback leaves the
     * icon unchanged, but the NotifyEvent is posted in every case, so lists and this screen's
     * subscriber still receive it.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void favButtonClick(View v) {
        favButton.startAnimation(bounceAnim);
        if (connectionHelper.isLoggedIn()) {
            FavoriteCallback favoriteCallback = (isFavourite, message) -> {
                if (!isFavourite.equals("")) {
                    if (isFavourite.equals("true")) {
                        favButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_fav_hov));
                    } else if (connectionHelper.isDarkMode()) {
                        favButton.setImageDrawable(getResources().getDrawable(R.drawable.fav_white_ic));
                    } else {
                        favButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_fav));
                    }
                }
                NotifyEvent notifyEvent = new NotifyEvent(statusItem.getId(), statusItem.getLayout(), isFavourite, statusItem.getStatusType());
                EventBusHolder.getEventBus().post(notifyEvent);
            };
            // connectionHelper performs the server call and reports the result through the
            // callback above, which sets the icon and posts the event.
            connectionHelper.toggleFavourite(statusItem.getId(), connectionHelper.getUserId(), statusItem.getStatusType(), favoriteCallback);
        } else {
            ConnectionHelper.loginRequested = true;
            startActivity(new Intent(getActivity(), Login.class));
        }
    }
    /**
     * Each share button bounces its icon and passes its fixed target key to shareButtonClick; the
     * other three wrappers below do the same.
     */
    private void whatsappButtonClick(View v) {
        whatsappButton.startAnimation(bounceAnim);
        shareButtonClick("whatsapp");
    }
    private void facebookButtonClick(View v) {
        facebookButton.startAnimation(bounceAnim);
        shareButtonClick("facebook");
    }
    private void instagramButtonClick(View v) {
        instagramButton.startAnimation(bounceAnim);
        shareButtonClick("instagram");
    }
    private void twitterButtonClick(View v) {
        twitterButton.startAnimation(bounceAnim);
        shareButtonClick("twitter");
    }
    /**
     * The bottom sheet gets the media URL for images, gifs and videos, and the quote text itself
     * for any other type, all under the "url" key, along with the id and type.
     */
    private void moreButtonClick(String statusType, View v) {
        showStatusDetails();
        releasePlayer();
        moreButton.startAnimation(bounceAnim);
        String url;
        if (statusType.equals("image") || statusType.equals("gif")) {
            url = statusItem.getImageUrl();
        } else if (statusType.equals("video")) {
            url = statusItem.getVideoUrl();
        } else {
            url = statusItem.getTitle();
        }
        MoreOptionsBottomSheet bottomSheet = new MoreOptionsBottomSheet();
        Bundle args = new Bundle();
        args.putString("id", statusItem.getId());
        args.putString("url", url);
        args.putString("status_type", statusType);
        bottomSheet.setArguments(args);
        bottomSheet.show(getActivity().getSupportFragmentManager(), "Bottom Sheet Dialog Fragment");
    }
    /**
     * Adds the owner's upload list, with type "other_user", on top of this screen rather than
     * replacing it, so this fragment stays beneath and the back key returns to it.
     */
    private void userCardClick(View v) {
        showStatusDetails();
        releasePlayer();
        Fragment profileFragment = new MyUploadFragment();
        Bundle args = new Bundle();
        args.putString("type", "other_user");
        args.putString("id", statusItem.getOwnerId());
        profileFragment.setArguments(args);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frameLayout_main, profileFragment, getResources().getString(R.string.profile));
        transaction.addToBackStack(getResources().getString(R.string.profile));
        transaction.commit();
    }
    /**
     * "Landscape" opens RelatedStatusFragment and any other layout opens RelatedStatusFragment2.
     * Both get the same arguments apart from typeLayout, and both are added over this screen on
     * the back stack.
     */
    private void relatedButtonClick(View v) {
        showStatusDetails();
        releasePlayer();
        String title = getResources().getString(R.string.related_status);
        Fragment fragment;
        if (statusItem.getLayout().equals("Landscape")) {
            fragment = new RelatedStatusFragment();
            Bundle args = new Bundle();
            args.putString("type", "related");
            args.putString("post_id", statusItem.getId());
            args.putString("cat_id", statusItem.getCategoryId());
            args.putString("typeLayout", "Landscape");
            fragment.setArguments(args);
        } else {
            fragment = new RelatedStatusFragment2();
            Bundle args = new Bundle();
            args.putString("type", "related");
            args.putString("post_id", statusItem.getId());
            args.putString("cat_id", statusItem.getCategoryId());
            args.putString("typeLayout", "Portrait");
            fragment.setArguments(args);
        }
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frameLayout_main, fragment, title);
        transaction.addToBackStack(title);
        transaction.commit();
    }
    /**
     * Opens the full comment screen for this post and type. Comments added or removed there come
     * back through the comment events handled below.
     */
    private void commentCountTextClick(View v) {
        showStatusDetails();
        releasePlayer();
        startActivity(new Intent(getActivity(), AllComment.class).putExtra("post_id", statusItem.getId())
                .putExtra("type", statusItem.getStatusType()));
    }
    /**
     * A guest is sent to Login. An empty comment focuses the field and shows an inline error.
     * Otherwise, when online, the keyboard is hidden and addComment posts the text.
     */
    private void commentButtonClick(View v) {
        showStatusDetails();
        releasePlayer();
        if (connectionHelper.isLoggedIn()) {
            // Clears any earlier inline error first, so it only shows again when the text is still
            // empty.
            commentInput.setError(null);
            String comment = commentInput.getText().toString();
            if (!comment.isEmpty()) {
                if (connectionHelper.isConnected()) {
                    commentInput.clearFocus();
                    imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
                    addComment(connectionHelper.getUserId(), comment);
                } else {
                    connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
                }
            } else {
                commentInput.requestFocus();
                commentInput.setError(getResources().getString(R.string.please_enter_comment));
            }
        } else {
            ConnectionHelper.loginRequested = true;
            startActivity(new Intent(getActivity(), Login.class));
        }
    }
    /**
     * Counts one download on the server. The reply's total goes out as a DownloadEvent, which this
     * fragment's own subscriber also receives and uses to update the download label.
     */
    private void countDownload(String user_id) {
        if (getActivity() != null) {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            JsonObject jsParams = (JsonObject) new Gson().toJsonTree(new RequestSigner(getActivity()));
            jsParams.addProperty("method_name", "single_status_download");
            jsParams.addProperty("user_id", user_id);
            jsParams.addProperty("post_id", statusItem.getId());
            jsParams.addProperty("type", statusItem.getStatusType());
            params.put("data", RequestSigner.base64Encode(jsParams.toString()));
            client.post(ApiConfig.API_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (getActivity() != null) {
                        String res = new String(responseBody);
                        try {
                            JSONObject mainJson = new JSONObject(res);
                            if (mainJson.has(ApiConfig.ERROR_KEY)) {
                                String status = mainJson.getString("status");
                                String message = mainJson.getString("message");
                                if (status.equals("-2")){
                                    connectionHelper.showSessionMessage(message);
                                } else {
                                    connectionHelper.showMessage(message);
                                }
                            } else {
                                JSONObject jsonObject = mainJson.getJSONObject(ApiConfig.DATA_KEY);
                                jsonObject.getString("msg");
                                String success = jsonObject.getString("success");
                                if (success.equals("1")) {
                                    String total_download = jsonObject.getString("total_download");
                                    DownloadEvent downloadEvent = new DownloadEvent(statusItem.getId(),
                                            statusItem.getStatusType(),
                                            total_download);
                                    EventBusHolder.getEventBus().post(downloadEvent);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                        }
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (getActivity() != null) {
                        connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                    }
                }


            });
        }
    }
    /**
     * follower_id is the viewer and user_id the owner being followed. activity_status "1" means
     * the viewer now follows the owner, and the button then reads unfollow. The shared progress
     * dialog is shown before the request starts.
     */
    private void followUser(String follower_id, String user_id) {
        progressDialog.show();
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        if (getActivity() != null) {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            JsonObject jsParams = (JsonObject) new Gson().toJsonTree(new RequestSigner(getActivity()));
            jsParams.addProperty("method_name", "user_follow");
            jsParams.addProperty("user_id", user_id);
            jsParams.addProperty("follower_id", follower_id);
            params.put("data", RequestSigner.base64Encode(jsParams.toString()));
            client.post(ApiConfig.API_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (getActivity() != null) {
                        String res = new String(responseBody);
                        try {
                            JSONObject mainJson = new JSONObject(res);
                            if (mainJson.has(ApiConfig.ERROR_KEY)) {
                                String status = mainJson.getString("status");
                                String message = mainJson.getString("message");
                                if (status.equals("-2")){
                                    connectionHelper.showSessionMessage(message);
                                } else {
                                    connectionHelper.showMessage(message);
                                }
                            } else {
                                JSONObject jsonObject = mainJson.getJSONObject(ApiConfig.DATA_KEY);
                                String message = jsonObject.getString("msg");
                                String success = jsonObject.getString("success");
                                if (success.equals("1")) {
                                    String activityStatus = jsonObject.getString("activity_status");
                                    if (activityStatus.equals("1")) {
                                        followButton.setText(getResources().getString(R.string.unfollow));
                                    } else {
                                        followButton.setText(getResources().getString(R.string.follow));
                                    }
                                }
                                // Shows the server's msg for any success value, not only for "1".
                                connectionHelper.showMessage(message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));

                        }
                        // Dismissed inside the detached check, after the reply has been handled.
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    progressDialog.dismiss();
                    if (getActivity() != null) {
                        connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                    }
                }

            });
        }
    }
    /**
     * A logged-in user cannot follow themselves and sees a message instead. A guest gets the
     * player released and is sent to Login.
     */
    private void followUserClick(View v) {
        if (connectionHelper.isLoggedIn()) {
            String user_id = connectionHelper.getUserId();
            if (user_id.equals(statusItem.getOwnerId())) {
                connectionHelper.showMessage(getResources().getString(R.string.you_have_not_onFollow));
            } else {
                followUser(user_id, statusItem.getOwnerId());
            }
        } else {
            showStatusDetails();
            releasePlayer();
            ConnectionHelper.loginRequested = true;
            startActivity(new Intent(getActivity(), Login.class));
        }
    }
    /**
     * Replaces this detail screen with the chosen related status. Popping first keeps the back
     * stack from growing when related items are chained. The tag reads relatedItems of this
     * instance, which the pop does not clear. The new fragment receives the related-list index as
     * its position.
     */
    private void relatedOnclick(int position, String title, String type, String statusType, String statusId, String layout) {
        showStatusDetails();
        releasePlayer();
        // Pops this screen's back stack entry before adding the new detail fragment, so chained
        // related items replace one another rather than piling up.
        getActivity().getSupportFragmentManager().popBackStack();
        StatusDetailFragment detailFragment = new StatusDetailFragment();
        Bundle args = new Bundle();
        args.putString("id", statusId);
        args.putString("type", type);
        args.putString("status_type", statusType);
        args.putInt("position", position);
        detailFragment.setArguments(args);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frameLayout_main, detailFragment, relatedItems.get(position).getTitle());
        transaction.addToBackStack(relatedItems.get(position).getTitle());
        transaction.commit();
    }
    /**
     * The keys match those passed to connectionHelper.showAd. "video_play" and any other key fall to the
     * default case and start playback.
     */
    private void handleAction(String type) {
        switch (type) {
            case "like":
                likeStatus();
                break;
            case "download":
                downloadButtonClick();
                break;
            default:
                playVideo();
                break;
        }
    }
    /**
     * Entering fullscreen stretches the player to fill its parent and hides the image and detail
     * blocks. Only non-portrait statuses also set the window fullscreen flag and switch to
     * landscape. Leaving always forces portrait, clears the flag and restores the sizes used at
     * load time. The new state is stored through connectionHelper.setFullscreen.
     */
    private void fullscreenButtonClick(View v) {
        fullscreenButton.startAnimation(bounceAnim);
        if (isFullscreen) {
            isFullscreen = false;
            // Leaving fullscreen: portrait orientation and a cleared window flag, then the same
            // size rule used at load, for example 1080 by 1100 for a portrait status on a 1080 by
            // 1920 screen.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.full_screen));
            if (statusItem.getLayout().equals("Portrait")) {
                statusImage.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, (screenHeight / 2) + 140));
                playerView.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, (screenHeight / 2) + 140));
            } else {
                statusImage.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth / 2));
                playerView.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth / 2));
            }
            imageLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.VISIBLE);
        } else {
            isFullscreen = true;
            fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.exitfull_screen));
            // The player fills its parent. Portrait statuses stay in portrait orientation with the
            // window flags unchanged.
            playerView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            if (!statusItem.getLayout().equals("Portrait")) {
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            imageLayout.setVisibility(View.GONE);
            detailLayout.setVisibility(View.GONE);
        }
        // The new state is passed on after both branches so the stored value always matches
        // isFullscreen.
        connectionHelper.setFullscreen(isFullscreen);
    }
    /**
     * Toggles the like on the server. activity_status "1" means the status is now liked, and the
     * server's total_likes replaces the local count in either branch. The StatusUpdateEvent
     * carries an empty view count, since only the like fields changed.
     */
    private void likeStatus() {
        if (getActivity() != null) {
            String user_id = connectionHelper.getUserId();
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            JsonObject jsParams = (JsonObject) new Gson().toJsonTree(new RequestSigner(getActivity()));
            jsParams.addProperty("method_name", "user_status_like");
            jsParams.addProperty("user_id", user_id);
            jsParams.addProperty("post_id", statusItem.getId());
            jsParams.addProperty("type", statusItem.getStatusType());
            params.put("data", RequestSigner.base64Encode(jsParams.toString()));
            client.post(ApiConfig.API_URL, params, new AsyncHttpResponseHandler() {
                @Override
                @SuppressLint("UseCompatLoadingForDrawables")
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (getActivity() != null) {
                        String res = new String(responseBody);
                        try {
                            JSONObject mainJson = new JSONObject(res);
                            if (mainJson.has(ApiConfig.ERROR_KEY)) {
                                String status = mainJson.getString("status");
                                String message = mainJson.getString("message");
                                if (status.equals("-2")){
                                    connectionHelper.showSessionMessage(message);
                                } else {
                                    connectionHelper.showMessage(message);
                                }
                            } else {
                                JSONObject jsonObject = mainJson.getJSONObject(ApiConfig.DATA_KEY);
                                String msg = jsonObject.getString("msg");
                                String success = jsonObject.getString("success");
                                if (success.equals("1")) {
                                    String activity_status = jsonObject.getString("activity_status");
                                    String total_likes = jsonObject.getString("total_likes");
                                    if (activity_status.equals("1")) {
                                        // The two branches differ only in the liked flag; both
                                        // take the count from the server rather than adding or
                                        // subtracting one.
                                        statusItem.setLikeCount(total_likes);
                                        statusItem.setLiked("true");
                                        likeCountText.setText(connectionHelper.formatCount(Double.parseDouble(statusItem.getLikeCount())));
                                    } else {
                                        statusItem.setLikeCount(total_likes);
                                        statusItem.setLiked("false");
                                        likeCountText.setText(connectionHelper.formatCount(Double.parseDouble(statusItem.getLikeCount())));
                                    }
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                    if (statusId.equals(statusItem.getId())) {
                                        StatusUpdateEvent updateEvent = new StatusUpdateEvent(statusItem.getId()
                                                , "like", statusItem.getLayout(), statusItem.getStatusType(), "", statusItem.getLikeCount(), statusItem.getLiked(), position);
                                        EventBusHolder.getEventBus().post(updateEvent);
                                    }
                                    if (activity_status.equals("1")) {
                                        // The icon follows the server's activity_status, with a
                                        // light variant when dark mode is on and the like is off.
                                        likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_hov));
                                    } else if (connectionHelper.isDarkMode()) {
                                        likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_white));
                                    } else {
                                        likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_ic));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (getActivity() != null) {
                        connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                    }
                }

            });
        }
    }
    /**
     * Replaces whatever menu the activity showed with the search menu. Submitting a query while
     * online clears the back stack and replaces the main frame with landscape search results.
     * Returning false from submit lets the SearchView carry out its default action as well, and
     * returning true on text change marks each keystroke as handled with no live search.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clears existing items so this fragment's menu does not stack on items added by the
        // activity or other fragments.
        menu.clear();
        inflater.inflate(R.menu.search_menu, menu);
        MenuItem item = menu.findItem(R.id.ic_searchView);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
       
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                if (connectionHelper.isConnected()) {
                    clearStack();
                    SearchResultsFragment searchResultsFragment = new SearchResultsFragment();
                    Bundle args = new Bundle();
                    args.putString("search_menu", s);
                    args.putString("typeLayout", "Landscape");
                    searchResultsFragment.setArguments(args);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // replace with no addToBackStack, together with the cleared stack, makes the
                    // search results the only screen in the main frame.
                    transaction.replace(R.id.frameLayout_main, searchResultsFragment, s);
                    transaction.commit();
                } else {
                    connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }
    /**
     * Setup order matters. connectionHelper must exist before the screen sizes are read. relatedItems
     * must exist before loadStatus clears it. All views must be bound before the load callback
     * uses them. The arguments "id", "status_type" and "position" are expected. Registration on
     * the event bus is paired with unregister in onDestroy.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.scdetail_fragment, container, false);
        // Keeps the display on for the whole hosting window, not only while a video plays.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Registered here and unregistered in onDestroy. Events can therefore arrive before
        // statusItem is set, which is why each subscriber checks it for null.
        EventBusHolder.getEventBus().register(this);
        statusId = getArguments().getString("id");
        status_type = getArguments().getString("status_type");
        position = getArguments().getInt("position");
        progressDialog = new ProgressDialog(getActivity());
        bounceAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce);

        // The lambda's parameters hide the position and statusId fields, so relatedOnclick
        // receives the tapped related item's values rather than this screen's.
        openStatusListener = (position, title, type, statusType, statusId, layout) -> relatedOnclick(position, title, type, statusType, statusId, layout);
        ActionListener actionListener = action -> handleAction(action);
        // Fullscreen changes reported by ConnectionHelper are re-posted as a BooleanFlag on the
        // bus for other subscribers.
        MessageListener messageListener = fullscreen -> {
            EventBusHolder.getEventBus().post(new BooleanFlag(fullscreen));
        };
        connectionHelper = new ConnectionHelper(getActivity(), openStatusListener, actionListener, messageListener);
        imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Keeps the keyboard closed when the screen opens, even though the comment box is present.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        screenWidth = connectionHelper.getScreenWidth();
        screenHeight = connectionHelper.getScreenHeight();
        relatedItems = new ArrayList<>();

        progressBar = view.findViewById(R.id.progressbar_scd_fragment);
        playerProgressBar = view.findViewById(R.id.progressbar_player_scd_fragment);
        relatedButton = view.findViewById(R.id.button_related_scd);
        statusImage = view.findViewById(R.id.imageView_scd);
        playButton = view.findViewById(R.id.imageView_play_scd);

        downloadButton = view.findViewById(R.id.imageView_download_scd);
        fullscreenButton = view.findViewById(R.id.imageView_fullscreen_scd);
        favButton = view.findViewById(R.id.imageView_fav_scd);
        likeButton = view.findViewById(R.id.imageView_like_scd);
        facebookButton = view.findViewById(R.id.imageView_facebook_scd);
        instagramButton = view.findViewById(R.id.imageView_instagram_scd);
        whatsappButton = view.findViewById(R.id.imageView_whatsapp_scd);
        twitterButton = view.findViewById(R.id.imageView_twitter_scd);
        moreButton = view.findViewById(R.id.imageView_more_scd);

        commentProImage = view.findViewById(R.id.imageView_commentPro_scd);
        commentButton = view.findViewById(R.id.imageView_comment_scd);
        quoteText = view.findViewById(R.id.textView_quotes_scd);
        viewCountText = view.findViewById(R.id.textView_view_scd);
        likeCountText = view.findViewById(R.id.textView_like_scd);
        downloadCountText = view.findViewById(R.id.textView_download_scd);
        userNameText = view.findViewById(R.id.textView_userName_scd);

        followButton = view.findViewById(R.id.textView_follow_scd);
        commentCountText = view.findViewById(R.id.textView_comment_scd);
        noDataText = view.findViewById(R.id.textView_noData_main_scd_fragment);
        imageLayout = view.findViewById(R.id.rel_image_scd);
        relatedLayout = view.findViewById(R.id.relativeLayout_related_scd);
        downloadLayout = view.findViewById(R.id.ll_download_scd);
        commentLayout = view.findViewById(R.id.ll_data_comment_scd);
        detailLayout = view.findViewById(R.id.ll_detail_scd);
        commentInput = view.findViewById(R.id.editText_comment_scd);
        recyclerViewComment = view.findViewById(R.id.recyclerView_comment_scd);
        recyclerView = view.findViewById(R.id.recyclerView_scd_fragment);
        profileImage = view.findViewById(R.id.imageView_profile_scd);
        userCard = view.findViewById(R.id.cardView_user_scd);
        parentLayout = view.findViewById(R.id.linearLayout_parent_scd);
        // Hidden until loadStatus succeeds, so an empty or half-filled layout is never shown.
        parentLayout.setVisibility(View.GONE);
        LinearLayoutManager commentLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewComment.setLayoutManager(commentLayoutManager);
        recyclerViewComment.setFocusable(false);
        recyclerViewComment.setNestedScrollingEnabled(false);
        // The fullscreen handler is attached here, before any load, but statusItem is only read
        // once the button is tapped.
        fullscreenButton.setOnClickListener(v -> fullscreenButtonClick(v));

        playerView = view.findViewById(R.id.player_view);
        playerView.setVisibility(View.GONE);
        playerProgressBar.setVisibility(View.GONE);

        // Related items scroll sideways in one row; the comment list uses a vertical manager.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setFocusable(false);
        recyclerView.setNestedScrollingEnabled(false);

        if (connectionHelper.isConnected()) {
            if (connectionHelper.isLoggedIn())
                loadStatus(statusId, connectionHelper.getUserId(),status_type);
            else
                loadStatus(statusId, "0", status_type);
        } else {
            // When offline at start no load is tried, and this code has no retry, so the screen
            // stays empty.
            connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
        }

        // Needed for onCreateOptionsMenu to be called, which installs the search menu.
        setHasOptionsMenu(true);
        return view;
    }
    /**
     * Prepends a comment added on another screen when it is for this post. The count label is
     * refreshed only when a comment adapter exists. The comment block's visibility then follows
     * the list size.
     */
    @Subscribe
    public void getNotify(CommentAddedEvent commentAddedEvent) {
        if (statusItem == null) {
            return;
        }
        if (statusItem.getId().equals(commentAddedEvent.getPostId())) {
            statusItem.getComments().add(0, new CommentItem(commentAddedEvent.getCommentId()
                    , commentAddedEvent.getUserId()
                    , commentAddedEvent.getUserName()
                    , commentAddedEvent.getUserImage()
                    , commentAddedEvent.getPostId()
                    , commentAddedEvent.getStatusType()
                    , commentAddedEvent.getCommentText()
                    , commentAddedEvent.getCommentDate()));
            if (commentAdapter != null) {
                commentAdapter.notifyDataSetChanged();
                String commentTxt = getResources().getString(R.string.view_all) + " (" + commentAddedEvent.getTotalComment() + ")";
                commentCountText.setText(commentTxt);
            }
        }
        // Runs for every event, even one for another post, keeping the block's visibility in step
        // with the list.
        if (statusItem.getComments().size() == 0) {
            commentLayout.setVisibility(View.GONE);
        } else {
            commentLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Updates the total for a matching post from any event. The comment is also removed from the
     * local list, matched by comment id, only when the event's status type is the marker
     * "all_comment".
     */
    @Subscribe
    public void getNotify(CommentRemovedEvent commentRemovedEvent) {
        if (statusItem == null) {
            return;
        }
        if (statusItem.getId().equals(commentRemovedEvent.getPostId())) {
            if (commentCountText != null) {
                String commentTxt = getResources().getString(R.string.view_all) + " (" +  commentRemovedEvent.getTotalComment() + ")";
                commentCountText.setText(commentTxt);
            }
        }
        // A marker value in the status type field, checked before the post id.
        if (commentRemovedEvent.getStatusType().equals("all_comment")) {
            if (statusItem.getId().equals(commentRemovedEvent.getPostId())) {
                for (int i = 0; i < statusItem.getComments().size(); i++) {
                    if (commentRemovedEvent.getCommentId().equals(statusItem.getComments().get(i).getCommentId())) {
                        statusItem.getComments().remove(i);
                        if (commentAdapter != null) {
                            commentAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
        if (statusItem.getComments().size() == 0) {
            commentLayout.setVisibility(View.GONE);
        } else {
            commentLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Both the post id and the status type must match, so a same-numbered id of another type is
     * not updated. The total is formatted like the load-time label.
     */
    @Subscribe
    public void getNotify(DownloadEvent downloadEvent) {
        if (statusItem != null && statusItem.getId().equals(downloadEvent.getPostId()) && statusItem.getStatusType().equals(downloadEvent.getStatusType()))
            if (downloadCountText != null) {
                downloadCountText.setText(connectionHelper.formatCount(Double.parseDouble(downloadEvent.getTotalDownload())));
            }
    }
    /**
     * First marks the favourite flag on any related item matching both id and type and refreshes
     * that row in whichever related adapters exist, then updates the main item matched by id
     * alone. This fragment also receives the events favButtonClick posts, so its icon gets set a
     * second time.
     */
    @Subscribe
    @SuppressLint("UseCompatLoadingForDrawables")
    public void getNotify(NotifyEvent notifyEvent) {
        // relatedItems is created in onCreateView, so this loop is safe even before the first load
        // and then simply finds no items.
        for (int i = 0; i < relatedItems.size(); i++) {
            if (relatedItems.get(i).getId().equals(notifyEvent.getId()) && relatedItems.get(i).getStatusType().equals(notifyEvent.getStatusType())) {
                relatedItems.get(i).setFavourite(notifyEvent.getFavourite());
                if (relatedLandscapeAdapter != null) {
                    relatedLandscapeAdapter.notifyItemChanged(i);
                }
                if (relatedPortraitAdapter != null) {
                    relatedPortraitAdapter.notifyItemChanged(i);
                }
            }
        }
        if (statusItem != null && statusItem.getId().equals(notifyEvent.getId())) {
            statusItem.setFavourite(notifyEvent.getFavourite());
            if (statusItem.getFavourite().equals("true")) {
                favButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_fav_hov));
            } else {
                if (!connectionHelper.isDarkMode()) {
                    favButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_fav));
                } else {
                    favButton.setImageDrawable(getResources().getDrawable(R.drawable.fav_white_ic));
                }
            }
        }
    }
    /**
     * Resets to non-fullscreen: the flag, the icon and the load-time sizes, the last two only once
     * a status is loaded. Then the player is hidden and released. The window flag and orientation
     * are left as they were.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    @Subscribe
    public void getPlay(SourceHolder sourceHolder) {
        if (fullscreenButton != null) {

            isFullscreen = false;

            if (statusItem != null) {
                fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.full_screen));
                if (statusItem.getLayout().equals("Portrait")) {
                    statusImage.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, (screenHeight / 2) + 140));
                    playerView.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, (screenHeight / 2) + 140));
                } else {
                    statusImage.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth / 2));
                    playerView.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth / 2));
                }
            }
        }
        // Runs even before views are bound, since showStatusDetails checks fullscreenButton itself
        // and releasePlayer checks the player.
        showStatusDetails();
        releasePlayer();
    }
    /**
     * Labels receive the event's raw counts without formatCount. This fragment also receives the
     * events it posts itself.
     */
    @Subscribe
    @SuppressLint("UseCompatLoadingForDrawables")
    public void getNotify(StatusUpdateEvent item) {
        if (statusItem != null) {

            if (statusItem.getId().equals(item.getId()) && statusItem.getStatusType().equals(item.getStatusType())) {
                // Only "like", "view" and "all" are handled; other actions for the same status are
                // ignored.
                switch (item.getAction()) {

                    case "like":
                        // The like count is shown as the event carries it, so a "like" event from
                        // likeStatus shows the server total unformatted here.
                        likeCountText.setText(item.getLikeCount());
                        if (item.getLiked().equals("true")) {
                            likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_hov));
                        } else {
                            if (!connectionHelper.isDarkMode()) {
                                likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_ic));
                            } else {
                                likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_white));
                            }
                        }
                        break;

                    case "view":
                        viewCountText.setText(item.getViewCount());
                        break;

                    case "all":
                        viewCountText.setText(item.getViewCount());
                        likeCountText.setText(item.getLikeCount());

                        if (item.getLiked().equals("true")) {
                            likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_hov));
                        } else {
                            if (!connectionHelper.isDarkMode()) {
                                likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_ic));
                            } else {
                                likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_white));
                            }
                        }
                        break;
                }
            }
        }
    }
    /**
     * Unregisters from the bus and releases the last player built by playVideo.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusHolder.getEventBus().unregister(this);
        releasePlayer();
    }
}
