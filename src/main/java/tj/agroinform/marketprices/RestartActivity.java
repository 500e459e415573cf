package tj.agroinform.marketprices;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class RestartActivity extends Activity {

	/**
	 * Opens MainActivity on every creation; this activity is not finished, so it stays on the back
	 * stack.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}

}
