/*
 * Builds the about screen: a clickable privacy-policy link rendered from an HTML string resource,
 * the app's version name read from the package manager, and one text row for each entry of a
 * project string array. The status line and its divider are always hidden. A logout receiver is
 * registered in onCreate and handed back in onDestroy, so those two lifecycle methods must stay
 * paired.
 */
package com.evnotro.android.driver.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnotro.android.common.DtrError;
import com.evnotro.android.driver.R;

public class AboutActivity extends Activity {
    /**
     * Holds whatever Common.setupLogout returned, so onDestroy can pass the same object to
     * Common.removeLogout; it is null until onCreate runs.
     */
    BroadcastReceiver logoutRcv = null;

    @Override
    protected void onDestroy() {
    	Common.removeLogout(this, logoutRcv);
    	super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	logoutRcv = Common.setupLogout(this);
        setContentView(R.layout.about_activity);
        
        TextView privacyLink = (TextView) findViewById(R.id.privacy);
        String privacyPolicy = getResources().getString(R.string.privacy_policy);
        privacyLink.setText(Html.fromHtml(privacyPolicy));
        // Without LinkMovementMethod the anchors produced by Html.fromHtml would be displayed but
        // would not respond to taps.
        privacyLink.setMovementMethod(LinkMovementMethod.getInstance());
        
        TextView textView = (TextView) findViewById(R.id.version);
		try {
			PackageInfo packageInfo =
					this.getPackageManager().getPackageInfo(getPackageName(), 0);
			textView.setText("Version " + packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			DtrError.report_error("Unable to find our own package", e);
			textView.setVisibility(View.GONE);
		}

        TextView statusText = (TextView) findViewById(R.id.status);
		statusText.setVisibility(View.GONE);
		View hr = findViewById(R.id.hr3);
		hr.setVisibility(View.GONE);

        LinearLayout projectList = (LinearLayout) findViewById(R.id.projects);
        String[] projects = getResources().getStringArray(R.array.greets_projects);
        for (String project : projects) {
        	// textView is only a loop variable here; the version view was already set above, so
        	// reassigning the variable leaves that view unchanged.
        	textView = new TextView(this);
        	textView.setText(project);
        	projectList.addView(textView);
        }
    }
}
