package tj.agroinform.marketprices;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class RestartActivity extends Activity {

	/**
	 * Opens MainActivity on every creation and finishes, so back from MainActivity does not return
	 * to this empty screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

}
