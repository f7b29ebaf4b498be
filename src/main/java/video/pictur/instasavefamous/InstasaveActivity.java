package video.pictur.instasavefamous;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Launcher: starts the clipboard-watching ForegroundService and tells the user what to copy.
 */
public class InstasaveActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView hint = new TextView(this);
        hint.setText("Copy the share URL of a post to download its photos and videos");
        setContentView(hint);
        startService(new Intent(this, ForegroundService.class));
    }
}
