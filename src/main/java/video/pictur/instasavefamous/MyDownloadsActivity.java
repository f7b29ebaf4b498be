package video.pictur.instasavefamous;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.instagram.data.DownloadFileFromService;

/**
 * The saved gallery: lists the names of the files in the folder that downloads are saved in.
 */
public class MyDownloadsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_downloads);
        ListView list = findViewById(R.id.downloads_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                DownloadFileFromService.getSavedFolder(this).list()));
    }
}
