/*
 * Runs as a sticky foreground service that watches the clipboard and, whenever a new web URL is
 * copied, downloads the media of the post page it points to. The clipboard listener calls
 * performClipboardCheck, which skips repeats using a "lastPath" preference and starts a
 * FetchingPost thread. That thread fetches the page, reads the JSON assigned to
 * window._sharedData, picks one URL or one per carousel child, and queues a fetchUrl task for
 * each. Each fetchUrl task posts its own progress notification and hands the file to
 * DownloadFileFromService. The STOP action on the ongoing notification sends a broadcast that
 * stops the service.
 */
package video.pictur.instasavefamous;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.adapters.ImageModel;
import com.instagram.data.DownloadFileFromService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class ForegroundService extends Service {
    public static boolean IS_SERVICE_RUNNING = false;
    /**
     * Default shared preferences hold "lastPath" (last URL acted on) and "isEnabled"; the single
     * editor in edit is reused for every write.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    ClipboardManager clipboardManager;
    BroadcastReceiver mReciever;
    /**
     * 0 means photo, 1 means video; set for each download before its notification text is built.
     */
    int fileType = 0;
    /**
     * Grows by one for each download notification so that two downloads started in the same
     * millisecond still get different notification ids.
     */
    int downloadCount = 0;
    /**
     * Added in onCreate and removed in onDestroy, so clipboard changes are only acted on while the
     * service exists.
     */
    private ClipboardManager.OnPrimaryClipChangedListener listener = new ClipboardManager.OnPrimaryClipChangedListener() {

        @Override
        public void onPrimaryClipChanged() {

            performClipboardCheck();


        }
    };
    /**
     * Reloaded from preferences on every check, so the repeat test still holds after the service
     * is recreated.
     */
    String lastPath = "";

    /**
     * Copying the same link twice starts one fetch, because the second copy equals the stored
     * lastPath. Copying plain text such as "hello" fails the URL test, so it is neither stored nor
     * fetched, and lastPath keeps the previous link.
     */
    private void performClipboardCheck() {
        ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        CharSequence clipText = cb.getText();
        // Non-text clips (e.g. images) have no text to check
        if (clipText == null) {
            return;
        }
        String curPath = clipText.toString();

        lastPath = prefs.getString("lastPath", "");

        if (curPath.equals(lastPath)) {
            return;
        }

        if (URLUtil.isValidUrl(curPath)) {
            // commit writes synchronously, so the new lastPath is saved before the fetch thread
            // starts and a clipboard event that follows right after sees it.
            edit.putString("lastPath", curPath);
            edit.commit();
            new FetchingPost(curPath).start();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboardManager.addPrimaryClipChangedListener(listener);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        edit = prefs.edit();

        // startForeground is called here, during creation, so the service runs in the foreground
        // with its ongoing notification from the start.
        showNotification();

        // The start action is accepted but does nothing. The stop action, sent by the
        // notification's STOP button, records isEnabled as false and then stops the service.
        mReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String mAction = intent.getAction();
                if (mAction.equals("com.marothiatechs.foregroundservice.action.startforeground")) {

                } else if (mAction.equals("com.marothiatechs.foregroundservice.action.stopforeground")) {
                    edit.putBoolean("isEnabled", false);
                    edit.commit();
                    doStopSelf();
                }

            }
        };
        IntentFilter filter = new IntentFilter("com.marothiatechs.foregroundservice.action.startforeground");
        filter.addAction("com.marothiatechs.foregroundservice.action.stopforeground");
        registerReceiver(mReciever, filter);

        Toast.makeText(this, "InstaSave service started", Toast.LENGTH_SHORT).show();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after killing it; onCreate then runs
        // again and registers the listener, the receiver and the notification anew.
        return START_STICKY;
    }

    /**
     * A tap on the notification opens InstasaveActivity in a fresh task, and its STOP action
     * broadcasts the stop action to the receiver from onCreate. Id 101 is fixed, so this
     * notification is separate from the per-download notifications.
     */
    private void showNotification() {
        Intent notificationIntent = new Intent(this, InstasaveActivity.class);
        notificationIntent.setAction("com.marothiatechs.foregroundservice.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        Intent stopIntent = new Intent("com.marothiatechs.foregroundservice.action.stopforeground");
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 0,
                stopIntent, 0);

        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_launcher);

        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle("InstaSaver is on")
                .setTicker("InstaSave service on")
                .setContentText("Copy Share Url to instant download")
                .setSmallIcon(R.drawable.notif_icon)
                .setLargeIcon(icon)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .addAction(R.drawable.stop, "STOP",
                        stopPendingIntent).build();
        startForeground(101,
                notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception while removing the listener is swallowed, so the stop toast is still
        // shown.
        try {
        clipboardManager.removePrimaryClipChangedListener(listener);
        } catch (Exception e) {

        }

        Toast.makeText(this, "InstaSave service stopped", Toast.LENGTH_SHORT).show();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }

    private void doStopSelf() {
        // The receiver is unregistered here rather than in onDestroy, before the notification is
        // removed and the service stopped.
        unregisterReceiver(mReciever);
        stopForeground(true);
        stopSelf();
    }

    /**
     * Returns the text after the last dot. For "a.b.mp4" it gives "mp4". For a name with no dot,
     * lastIndexOf gives -1, so the whole name comes back, as in "photo" giving "photo".
     */
    public String getFileExt(String fileName) throws Exception {
        return fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
    }

    /**
     * Runs on its own thread so that the network fetch and parsing stay off the thread that
     * delivers clipboard callbacks.
     */
    class FetchingPost extends Thread {

        String PostUrl;

        FetchingPost(String url) {
            this.PostUrl = url;
        }

        @Override
        public void run() {
            Document document = null;
            // If the connection fails, document stays null; the select call below then throws, the
            // outer catch takes it, and nothing is downloaded.
            try {
                document = Jsoup.connect(PostUrl).get();
            } catch (IOException e) {

                e.printStackTrace();
            }
            try {
                Elements scripts = document.select("script[type=text/javascript]");
                if (scripts == null) return;

                String sharedData = null;

                // If several scripts match, the last one wins; if none match, sharedData stays null
                // and the JSONObject constructor throws into the outer catch.
                for (int i = 0; i < scripts.size(); i++) {

                    if (String.valueOf(scripts.get(i)).contains("window._sharedData =")) {
                        // Removing the opening script tag with its assignment and the closing
                        // ";</script>" leaves only the JSON object literal.
                        sharedData = String.valueOf(scripts.get(i)).replace("<script type=\"text/javascript\">window._sharedData = ", "")
                                .replace(";</script>", "");
                    }

                }

                JSONObject MainJson = new JSONObject(sharedData);// creating JSONObject

                // The media object is reached by the path entry_data, PostPage[0], graphql,
                // shortcode_media. Any missing key throws JSONException into the outer catch.
                JSONObject entry_data = new JSONObject(MainJson.getString("entry_data"));// creating another Json Object
                JSONArray PostPage = new JSONArray(entry_data.getString("PostPage"));
                JSONObject PostPageZero = PostPage.getJSONObject(0);
                JSONObject Graph = new JSONObject(PostPageZero.getString("graphql"));
                JSONObject Media = new JSONObject(Graph.getString("shortcode_media"));
                // The default URL is the post's display_url, replaced by video_url when is_video
                // is true.
                String display_src = Media.getString("display_url");

                boolean isVideo = Media.getBoolean("is_video");

                if (isVideo) {
                    display_src = Media.getString("video_url");
                }

                // A post with several items has edge_sidecar_to_children, and each child's photo
                // or video URL gets its own download. For a single-item post that key is missing,
                // so the catch below downloads display_src instead.
                try {
                    JSONObject edge_sidecar_to_children = new JSONObject(Media.getString("edge_sidecar_to_children"));
                    JSONArray edges = new JSONArray(edge_sidecar_to_children.getString("edges"));

                    for (int i = 0; i < edges.length(); i++) {
                        JSONObject edge = edges.getJSONObject(i);
                        JSONObject node = new JSONObject(edge.getString("node"));

                        display_src = node.getString("display_url");
                        boolean nodeIsVideo = node.getBoolean("is_video");

                        if (nodeIsVideo) {
                            display_src = node.getString("video_url");
                        }

                        // THREAD_POOL_EXECUTOR lets the tasks for several children run side by
                        // side instead of one after another.
                        new fetchUrl().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, display_src);

                    }

                } catch (Exception e) {
                    e.printStackTrace();

                    new fetchUrl().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, display_src);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * doInBackground only passes the URL through, and onPostExecute does the work: it derives the
     * file name and type, posts a notification and starts the download with callbacks that update
     * that notification.
     */
    private class fetchUrl extends AsyncTask<String, Void, String> {

        String extension;
        String fileName;
        private int id;
        private NotificationManager mNotifyManager;
        private NotificationCompat.Builder mBuilder;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... string) {


            return string[0];
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {


            } else {

                // Any result shorter than 10 characters is rejected with a toast and no download.
                if (result.length() < 10) {
                    Toast.makeText(getApplicationContext(), "Invalid url", Toast.LENGTH_SHORT).show();

                } else {

                    // The file name is taken from the URL without its query string or fragment.
                    fileName = new File(result.replaceFirst("[?#].*", "")).getName();
                    try {
                        // If getFileExt throws, the extension falls back to "jpg".
                        extension = getFileExt(fileName);
                    } catch (Exception e) {
                        extension = "jpg";
                    }
                    ArrayList<ImageModel> res = new ArrayList<>();

                    try {
                        // Case is ignored, so "abc.JPG" counts as a photo. Any other extension,
                        // such as "mp4", or a name without a dot, counts as a video.
                        String extName = getFileExt(fileName).toLowerCase();
                        if (extName.equals("jpg") || extName.equals("png") || extName.equals("gif") || extName.equals("jpeg")) {

                            fileType = 0;


                        } else {

                            fileType = 1;


                        }

                    } catch (Exception e) {

                        Toast.makeText(getApplicationContext(), "invalid url", Toast.LENGTH_SHORT).show();

                        return;
                    }


                    mNotifyManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    // Tapping a download notification opens MyDownloadsActivity in a fresh task.
                    Intent notificationIntent = new Intent(getApplicationContext(), MyDownloadsActivity.class);
                    notificationIntent.setAction("com.marothiatechs.foregroundservice.action.main");
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                            notificationIntent, 0);


                    mBuilder = new NotificationCompat.Builder(getApplicationContext());
                    mBuilder.setContentTitle("InstaSaver")
                            .setContentIntent(pendingIntent)
                            .setContentText("Downloading " + (fileType == 0 ? "Photo" : "Video"))
                            .setSmallIcon(R.drawable.download_icon);
                    // The bar stays indeterminate until the first onProgressUpdate sets a real
                    // value.
                    mBuilder.setProgress(100, 0, true);
                    // The current time cast to int, plus the count of downloads started before,
                    // gives each download its own notification id; the downloader passes it back
                    // in every callback.
                    id = (int) System.currentTimeMillis() + downloadCount++;

                    // Posting with this id makes a separate notification for each download, which
                    // the callbacks below update through NotifId.
                    mNotifyManager.notify(id, mBuilder.build());
                    res.add(new ImageModel(result, "", fileName, fileType));
                    // Kept for this download's completion toast, as later downloads set fileType.
                    final int type = fileType;
                    // The callbacks reuse this task's mBuilder, so the finished notification keeps
                    // the tap target to MyDownloadsActivity while the title, icon and text change.
                    DownloadFileFromService df = new DownloadFileFromService(getApplicationContext(), fileName, extension, new DownloadFileFromService.FileDownloadFromServiceListener() {
                        @Override
                        public void onFileDownloadComplete(int NotifId) {
                            Toast.makeText(getApplicationContext(), (type == 0 ? "Photo" : "Video") + " is saved", Toast.LENGTH_SHORT).show();
                            mBuilder.setContentTitle("Download Completed");
                            mBuilder.setSmallIcon(R.drawable.notif_tick);
                            mBuilder.setContentText("click to view saved gallery");
                            mBuilder.setProgress(0, 0, false);
                            mNotifyManager.notify(NotifId, mBuilder.build());
                        }

                        @Override
                        public void onConnectionError(int NotifId) {
                            Toast.makeText(getApplicationContext(), "Invalid url or no working internet", Toast.LENGTH_SHORT).show();
                            // On a connection error the download notification is removed rather
                            // than left showing a partial bar.
                            mNotifyManager.cancel(NotifId);
                        }

                        @Override
                        public void onProgressUpdate(int NotifId, int progress) {
                            // progress is taken as a value out of 100, matching the maximum passed
                            // to setProgress.
                            mBuilder.setProgress(100, progress, false);
                            mNotifyManager.notify(NotifId, mBuilder.build());
                        }

                    }, id);
                    // The downloader gets a one-element list holding this URL, its file name and
                    // its type.
                    df.doDownloadFile(res);
                }
            }
        }
    }

}
