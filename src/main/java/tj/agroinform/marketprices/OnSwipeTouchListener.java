/*
 * Turns touch events on a view into four directional swipe callbacks. onTouch feeds each event to
 * a GestureDetector, whose GestureListener classifies a fling by its dominant axis and calls the
 * matching onSwipe method. Callers subclass this and override those methods. Each fling also opens
 * the database used by the config helpers, so those helpers have no database before the first
 * fling.
 */
package tj.agroinform.marketprices;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {
    Context cnt;
    private DataBaseHelper myDataBaseHelper;
    public SQLiteDatabase database;
    /**
     * Set to true just before any swipe callback runs; nothing in this class resets it.
     */
    protected boolean isSwipeDetected=false;
    public OnSwipeTouchListener (Context cnt) {
        this.cnt=cnt;
        gestureDetector = new GestureDetector(cnt, new GestureListener());

    }
    private final GestureDetector gestureDetector;

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * With both horizontal limits at zero, any horizontal-dominant fling with non-zero speed
         * counts. A vertical one needs more than 100 pixels of travel and more than 100 pixels per
         * second. For example, diffX -40, diffY 10 and velocityX -300 calls onSwipeLeft, while
         * diffY 80 with diffX 20 triggers nothing.
         */
        private static final int HORIZONTAL_SWIPE_THRESHOLD = 0;
        private static final int VERTICAL_SWIPE_THRESHOLD = 100;
        private static final int HORIZONTAL_SWIPE_VELOCITY_THRESHOLD = 0;
        private static final int VERTICAL_SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the gesture at ACTION_DOWN. onTouch passes this result on, so
            // the view keeps getting the later events that onFling needs.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            myDataBaseHelper = new DataBaseHelper(cnt);
            database = myDataBaseHelper.getDatabase();

                boolean result = false;
                try {

                    float diffY = e2.getY()-e1.getY();
                    float diffX = e2.getX() - e1.getX();
                    // Equal magnitudes fail this strict comparison, so ties go to the vertical
                    // branch.
                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        if (Math.abs(diffX) > HORIZONTAL_SWIPE_THRESHOLD && Math.abs(velocityX) > HORIZONTAL_SWIPE_VELOCITY_THRESHOLD) {
                            if (diffX > 0) {
                                isSwipeDetected=true;
                                onSwipeRight();
                            } else {
                                isSwipeDetected=true;
                                onSwipeLeft();
                            }
                        }
                    } else {
                        if (Math.abs(diffY) > VERTICAL_SWIPE_THRESHOLD && Math.abs(velocityY) > VERTICAL_SWIPE_VELOCITY_THRESHOLD) {
                            if (diffY > 0) {
                                isSwipeDetected=true;
                                onSwipeBottom();
                            } else {
                                isSwipeDetected=true;
                                onSwipeTop();
                            }
                        }
                    }
                    // True is returned whenever classification finishes, even when no threshold
                    // was met; only an exception leaves it false.
                    result = true;
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return result;

        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * By default the right and left handlers only log, and the top and bottom handlers do nothing.
     */
    public void onSwipeRight() {
        Log.e("onSwipe","onSwipeRight");
    }

    public void onSwipeLeft() {
        Log.e("onSwipe","onSwipeLeft");
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }

    /**
     * Writes through the database opened in onFling, so it needs at least one fling to have
     * happened first.
     */
    public void setConfigDB(String key, String value) {
        String query = "";
        try {
            query = "INSERT INTO config VALUES(+'" + key + "','" + value + "');";
            database.execSQL(query);
        } catch (Exception e) {
            query = "Update config set value='" + value + "' where keys='"+key+"';";
            database.execSQL(query);
        }

    }

    public String getConfigDB(String key) {
        String value = "";
        String query="select value from config where keys='"+key+"';";
        try {
            Cursor cursor=database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                if (cursor.moveToFirst()) {
                    while (true) {
                        try {
                            value = cursor.getString(cursor.getColumnIndex("value"));
                        } catch (Exception e) {
                            Log.e("SQLERROR", "SQLQuery: " + query + " SQLError:" + e.getMessage());
                        }
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("SQLERROR", "SQLQuery: " + query + " SQLError:" + e.getMessage());
        }
        return value;
    }


}
