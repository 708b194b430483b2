/*
 * Builds one centered text view showing the app name string, a space and the installed package's
 * version name; if the package lookup throws, the version part is left empty.
 */
package pl.garnevio.literaxx.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import pl.garnevio.literaxx.R;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String version;
        try {
            // Flags 0 asks for no extra package details; only versionName is read from the result.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Cannot happen for the app's own package.
            version = "";
        }
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText(getString(R.string.app_name) + " " + version);
        setContentView(text);
    }
}
