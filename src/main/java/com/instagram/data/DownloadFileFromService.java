package com.instagram.data;

import android.content.Context;
import android.os.AsyncTask;

import com.adapters.ImageModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads media items into the saved folder under the file name handed in, off the main thread;
 * progress in percent, completion and connection errors reach the listener on the main thread,
 * each with the notification id handed in.
 */
public class DownloadFileFromService {

    public interface FileDownloadFromServiceListener {
        void onFileDownloadComplete(int NotifId);

        void onConnectionError(int NotifId);

        void onProgressUpdate(int NotifId, int progress);
    }

    private final Context context;
    private final String fileName;
    private final FileDownloadFromServiceListener listener;
    private final int notifId;

    /**
     * The extension is accepted as the caller gives it; the file keeps the name handed in.
     */
    public DownloadFileFromService(Context context, String fileName, String extension,
                                   FileDownloadFromServiceListener listener, int notifId) {
        this.context = context;
        this.fileName = fileName;
        this.listener = listener;
        this.notifId = notifId;
    }

    /**
     * The one folder that downloads are saved in and the saved gallery lists.
     */
    public static File getSavedFolder(Context context) {
        return context.getExternalFilesDir("saved");
    }

    public void doDownloadFile(ArrayList<ImageModel> items) {
        new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                items.toArray(new ImageModel[0]));
    }

    private class DownloadTask extends AsyncTask<ImageModel, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(ImageModel... items) {
            try {
                for (ImageModel item : items) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(item.getUrl()).openConnection();
                    // getInputStream throws on an error status, before the file is created.
                    try (InputStream in = connection.getInputStream();
                         OutputStream out = new FileOutputStream(new File(getSavedFolder(context), fileName))) {
                        int length = connection.getContentLength();
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        int read;
                        int percent = -1;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            done += read;
                            int now = length > 0 ? (int) (done * 100 / length) : percent;
                            if (now != percent) {
                                percent = now;
                                publishProgress(percent);
                            }
                        }
                    }
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            listener.onProgressUpdate(notifId, progress[0]);
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            if (saved) {
                listener.onFileDownloadComplete(notifId);
            } else {
                listener.onConnectionError(notifId);
            }
        }
    }
}
