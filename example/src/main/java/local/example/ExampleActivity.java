/*
 * Builds the example app's whole screen in code and gives each view a test looks for a fixed id,
 * so a test can find it. onCreate assembles a header (the title plus a button that opens an alert
 * dialog), a popup button, an image drawn by shape, and a striped list of 40 rows. These go into
 * one vertical layout inside a ScrollView. The title comes from the static titleText, which is
 * read only in onCreate, so it must be set before the activity is launched. shape is static, so
 * tests can call it without an activity.
 */
package local.example;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A tiny app with its views built in code: a header with a title and a dialog button, a popup
 * button, an image, and a list longer than the screen.
 */
public class ExampleActivity extends Activity {
    /**
     * The ids are small fixed numbers applied with setId, so tests can match views with withId;
     * each one must stay unique within this layout or a match may find the wrong view.
     */
    public static final int HEADER = 1;
    public static final int TITLE = 2;
    public static final int DIALOG_BUTTON = 3;
    public static final int POPUP_BUTTON = 4;
    public static final int IMAGE = 5;
    public static final int LIST = 6;

    /**
     * The title's text; a setting, so a run can show a changed screen.
     */
    public static String titleText = "Hello, visual tests";

    /**
     * Holds the most recent popup; each click on the popup button assigns a new window here.
     */
    private PopupWindow popup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout header = new LinearLayout(this);
        header.setId(HEADER);
        header.setBackgroundColor(Color.rgb(0, 90, 160));
        TextView title = new TextView(this);
        title.setId(TITLE);
        // titleText is read only here, so a change made after the activity is created shows only
        // when a new activity is created.
        title.setText(titleText);
        title.setTextColor(Color.WHITE);
        title.setTextSize(22);
        // A width of 0 with weight 1 lets the title take all the width the dialog button leaves,
        // at a height of 160 pixels.
        header.addView(title, new LinearLayout.LayoutParams(0, 160, 1));
        Button dialogButton = new Button(this);
        dialogButton.setId(DIALOG_BUTTON);
        dialogButton.setText("Dialog");
        // The lambda captures the activity as the dialog's context, and each click builds and
        // shows a new dialog.
        dialogButton.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("A dialog").setMessage("Shown by the dialog button").show());
        header.addView(dialogButton);

        Button popupButton = new Button(this);
        popupButton.setId(POPUP_BUTTON);
        popupButton.setText("Popup");
        popupButton.setOnClickListener(this::showPopup);

        ImageView image = new ImageView(this);
        image.setId(IMAGE);
        image.setImageBitmap(shape(Color.rgb(230, 120, 0)));

        LinearLayout list = new LinearLayout(this);
        list.setId(LIST);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 1; i <= 40; i++) {
            TextView row = new TextView(this);
            row.setText("Row " + i);
            row.setTextSize(18);
            // Even rows are light grey and odd rows white, so row 1 is white and row 2 grey.
            row.setBackgroundColor(i % 2 == 0 ? Color.rgb(235, 235, 235) : Color.WHITE);
            // Forty rows of 60 pixels each make the list 2400 pixels tall, at full width.
            list.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 60));
        }

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        content.addView(header);
        content.addView(popupButton);
        content.addView(image);
        content.addView(list);
        // A ScrollView takes a single child, so every section is added to content first.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        setContentView(scrollView);
    }

    private void showPopup(View anchor) {
        TextView text = new TextView(this);
        text.setText("A popup");
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(Color.rgb(120, 0, 120));
        // The popup is 300 by 120 pixels and is placed below the anchor, which is the button that
        // was clicked.
        popup = new PopupWindow(text, 300, 120);
        popup.showAsDropDown(anchor);
    }

    /**
     * A plain solid disc on white, the app's only art.
     */
    public static Bitmap shape(int color) {
        // The 120 by 120 bitmap is filled white before the circle is drawn; a radius of 50 centred
        // at (60, 60) leaves a 10 pixel white margin on each side.
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawCircle(60, 60, 50, paint);
        return bitmap;
    }
}
