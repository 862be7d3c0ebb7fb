package com.applitools.eyes.android.components;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.view.View;

import com.applitools.eyes.android.common.Feature;
import com.applitools.eyes.android.common.RectangleSize;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.logger.Logger;

import java.util.List;

import org.hamcrest.Matcher;

public interface IComponentsProvider {

  /**
   * The logger comes from the caller, and the interface declares no way to read it back, so keep
   * your own reference if it is needed elsewhere.
   */
  void setLogger(Logger logger);

  /**
   * Returns a View, assuming this view's setting supports scrolling.
   */
  View findScrollableView(Activity activity);

  /**
   * @param activity   The activity to scroll in Android.
   * @param scrollView The view to scroll.
   * @return The full height of the scroll view (static size).
   *
   * @throws InterruptedException - If process is interrupted.
   */
  int getFullScrollableHeight(Activity activity, View scrollView) throws InterruptedException;

  /**
   * Gets offset to apply on scrolled View by scroll method to behave like real scroll.
   *
   * @param activity   The activity to get the offset from.
   * @param behavioral The view to check if behavioral logically.
   * @return The offset that should be applied during scroll in order to behave like real scroll.
   */
  int getBehaviorOffset(Activity activity, View behavioral);

  /**
   * Performs raw scroll.
   *
   * @param activity The activity to scroll in Android.
   * @param view     The view to scroll.
   * @param delta    Value to scroll in the scroll view on the Y axis. can be positive/negative.
   */
  void scrollBehavior(Activity activity, View view, int delta);

  /**
   * Scrolls to the top of the activity or a scrolling view in it.
   *
   * @param activity   The activity to scroll in Android.
   * @param scrollView Will be used if not null to scroll to its top.<br> If view is null, then try to
   *                   find the main id scrollView.
   */
  void scrollToTop(Activity activity, View scrollView);

  /**
   * Scrolls the screen vertically to the desired Y location.
   *
   * @param activity 	The activity to scroll in Android.
   * @param view      The view to scroll.
   * @param offset			Height of one scroll step.
   * @param step      Index of the current scroll step.
   */
  void scroll(Activity activity, View view, int offset, int step);
  
  /**
   * Gets the height of the application bar for a given activity.
   *
   * @param activity The activity to get its application bar height.
   * @return The height of the application bar on this activity.
   */
  int getApplicationBarHeight(Activity activity);

  /**
   * Gets the size of the viewport of the current context without the notch bar height
   *
   * @return The viewport size of the current context.
   */
  RectangleSize getViewportSize();

  /**
   * Gets the currently displayed Activity.
   *
   * @return The currently displayed activity.
   */
  Activity getCurrentActivity();

  /**
   * Find a {@link View} by its ID. if not found, then try searching for it by other techniques(if
   * relevant).
   *
   * @param viewId	The ID of the View to be found.
   * @return A matching View. if none found, returns null.
   */
  View findView(int viewId);

  /**
   * Finds a view which matches the selector.
   *
   * @param selector The matcher to select the view.
   * @return The view matching the selector and its location, or null if none is found.  View location x, y
   *         starts from top left corner, Increasing x to right & y to down
   */
  ViewAndLocation findView(Matcher selector);

  /**
   * Gets the height of the screen (full height, excluding the navigation bar)
   *
   * @return The height of the screen.
   */
  int getScreenHeight(Activity activity);

  /**
   * Get current screen name by activity name/ fragment name
   * @return screen name
   */
  String getCurrentScreenName();

  /**
   * Gets the app name (as the user sees it).
   *
   * @return The application name.
   */
  String getAppName();

  /**
   * Get application name by activity and application info
   * @return application name
   */
  String getAppName(Activity activity, ApplicationInfo appInfo);

  /**
   * Gets the height of the notch bar in pixels.
   *
   * @param activity The activity from which we got it.
   * @return The height of the notch bar.
   */
  int getStatusBarHeight(Context activity);

  /**
   * Fetches the root view from given activity.
   *
   * @param activity The activity on which resides the decor view.
   * @return The root view (DecorView) of the activity.
   */
  View getDecorView(Activity activity);

  /**
   * Gets the height of a soft navigation buttons bar.
   *
   * @param activity - The activity to get the values from.
   * @return The soft navigation height if exists, 0 otherwise.
   */
  int getBottomNavigationBarHeight(Context activity);

  /**
   * Tries to get the context from root modal (e.g. a dialog view)
   * @return Root view of the dialog.
   */
  View getDialogView();

  /**
   * Tries to get the context from root modal (e.g. a pop-up view)
   * @return Root view of the popup.
   */
  View getPopupView();

  /**
   * Captures a screenshot of the viewport of the activity.
   *
   * @param activity         The activity which we want to check for the relevant UI parts.
   * @param withStatusBar    Whether the status bar stays in the screenshot.
   * @param withActionBar    Whether the application bar stays in the screenshot.
   * @param includeAllLayers Whether dialog and popup layers are drawn over the activity.
   * @param hideCaret        Whether the cursor of edit fields is hidden.
   * @return A screenshot of the viewport of the activity.
   */
  Bitmap captureViewportScreenshot(Activity activity, boolean withStatusBar,
                                   boolean withActionBar, boolean includeAllLayers,
                                   boolean hideCaret);

  /**
   * Gets the screenshot of a specific View/ControlRenderer.
   * used to support hybrid elements, animations sections and special components inside webviews (like canvas).
   *
   * @param view 	The view to get the screenshot from.
   * @param hideCaret 	Whether the cursor of edit fields is hidden.
   * @return The view's screenshot.
   */
  Bitmap getBitmapFromViewInternal(View view, boolean hideCaret);

  /**
   * Gets the view's x, y position and size
   *
   * @param view The view to measure.
   * @return int array
   */
  int[] getViewPositionAndSize(View view);

  /**
   * Captures a frame region from an activity which may have transparency (e.g. gradient).<br>
   * It easier to capture a solid background color frame and fit it with android.graphics.Region
   * (Instead of calculating opacity).<br>
   * <br>
   * <b>NOTE: </b> Currently only supports back navigation bar, status bar, and bottom soft
   * navigation bars (left & right will be skipped).
   *
   * @param activity 		    The activity to get its frame from.
   * @param region            The region info.
   * @param hideCaret         Whether the cursor of edit fields is hidden.
   * @return A bitmap which represent the frame (as a singular color) with the full device size.
   */
  Bitmap captureFrame(Activity activity, Region region, boolean hideCaret);

  /**
   * Gets the activities entire Google map fragment screenshot given the fragment ID.
   *
   * @param activity 	  The activity to get its map fragment views.
   * @param fragmentId  Fragment Identifier to fetch the fragment of the map from activity.
   * @param isSupport   Whether the fragment is a support library map fragment.
   * @param timeout     Timeout to take full map screenshot
   * @return The entire map screenshot.
   */
  Bitmap getGoogleMapFragmentScreenshot(Activity activity, int fragmentId, boolean isSupport, long timeout);

  /**
   * Get the Google map screenshot given map view Id
   *
   * @param activity 	The activity the map is contained in
   * @param id        Identifier of the map view.
   * @param timeout   Timeout to take full map screenshot
   * @return The screenshot of the map view.
   */
  Bitmap getGoogleMapViewScreenshot(Activity activity, int id, long timeout);


  /**
   * Send the list of available features
   *
   * @param features The features to set.
   */
  void setFeatures(List<Feature> features);


  /**
   * Fetch the denoted Applitools features enabled list
   *
   * @return {@link List <Feature>}
   */
  List<Feature> getFeatures();

  /**
   * Check WRITE_EXTERNAL_STORAGE permission is granted or not.
   *
   * @return true if WRITE_EXTERNAL_STORAGE permission is grated.
   */
  boolean isStoragePermissionGranted();

  /**
   * Scanning context  until get the Activity
   * @return  return activity
   */
  Activity scanForActivity(Context cont);

  /**
   * Captures a screenshot of a view (ListView, RecyclerView, etc...)
   *
   * @param view               The view to capture its screenshot.
   * @param hideCaret          Whether the cursor of edit fields is hidden.
   * @param isFullSizeElement  Whether the whole scrollable content is captured and stitched.
   * @param stitchOverlap      Rows each later frame overlaps the one before it.
   * @return A screenshot of the view.
   */
  Bitmap getBitmapFromView(View view, boolean hideCaret, boolean isFullSizeElement,
                           int stitchOverlap);
}
