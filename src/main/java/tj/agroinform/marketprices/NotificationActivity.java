/*
 * Shows the text that a notification passed in its extras. When an "update_app" extra is present
 * it is shown in place of "message", and the update button is revealed.
 */
package tj.agroinform.marketprices;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import tj.agroinform.marketprices.lib.Utils;

/**
 * Opened from a push notification: shows its "message", or its "update_app" text with a button
 * that opens Utils.UPDATE_URL.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification);
        String message = getIntent().getStringExtra("message");
        String update = getIntent().getStringExtra("update_app");
        TextView messageView = (TextView) findViewById(R.id.message);
        // Any non-null update text takes this branch, even an empty one, so the message extra is
        // then not shown.
        if (update != null) {
            messageView.setText(update);
            findViewById(R.id.update_button).setVisibility(View.VISIBLE);
        } else {
            messageView.setText(message);
        }
    }

    /**
     * The button's click handler sends a view intent for the update address, so whichever app
     * handles that link opens it.
     */
    public void openUpdate(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.UPDATE_URL)));
    }
}
