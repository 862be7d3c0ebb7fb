/*
 * Connects Espresso UI tests to the Eyes visual-check base class. Each check method chooses what
 * to capture: the whole window, a region, a view found by matcher or id, a dialog, or a Google
 * map. It then hands checkWindowBase either a region provider or an image provider whose getImage
 * returns the capture as a string from ImageUtils.bitmapToString. Most entry points log and return
 * early when getIsDisabled() is true. The fluent check(name, settings) sets the shared
 * stitchContent flag while it runs, and getScreenshot reads that flag together with
 * forceFullPageScreenshot to pick a screenshot provider. Map checks register callbacks on the UI
 * thread and make the calling thread wait until a snapshot bitmap arrives or the timeout passes.
 */
package com.applitools.eyes.android.espresso;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.widget.ScrollView;

import com.applitools.eyes.android.common.EyesScreenshot;
import com.applitools.eyes.android.common.Property;
import com.applitools.eyes.android.common.RectangleSize;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.exceptions.ObjectNotFoundException;
import com.applitools.eyes.android.common.utils.ArgumentGuard;
import com.applitools.eyes.android.core.EmptyRegionProvider;
import com.applitools.eyes.android.core.EyesBase;
import com.applitools.eyes.android.core.ScreenshotProvider;
import com.applitools.eyes.android.core.fluent.ICheckSettings;
import com.applitools.eyes.android.core.fluent.ICheckSettingsInternal;
import com.applitools.eyes.android.espresso.exceptions.GoogleMapScreenshotTimeoutException;
import com.applitools.eyes.android.espresso.exceptions.PlayServicesException;
import com.applitools.eyes.android.espresso.fluent.IEspressoCheckTarget;
import com.applitools.eyes.android.espresso.utils.DeviceUtilsFactory;
import com.applitools.eyes.android.espresso.utils.ImageUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.net.URI;

import org.hamcrest.Matcher;

/** Applitools Eyes interface in order to perform eyes.open(), eyes.checkWindow(), etc... */
public class Eyes extends EyesBase {

  /**
   * Joins a fixed prefix with the BuildConfig version name, giving "eyes-espresso/1.6.0".
   */
  protected String getBaseAgentId() {
    return "eyes-espresso/" + BuildConfig.VERSION_NAME;
  }

  /**
   * The device utilities return a two-element array; the first element becomes the first
   * RectangleSize argument and the second element the second.
   */
  protected RectangleSize getViewportSize() {
    int[] res = DeviceUtilsFactory.instance().getViewportSize();
    return new RectangleSize(res[0], res[1]);
  }

  /**
   * Only records the size in mViewportSize; nothing on the device is resized here.
   */
  protected void setViewportSize(RectangleSize size) {
    mViewportSize = size;
  }

  /**
   * When true, getScreenshot uses FrameScreenshotProvider even for checks that did not ask for
   * stitching.
   */
  public void setForceFullPageScreenshot(boolean shouldForce) {
    this.forceFullPageScreenshot = shouldForce;
  }

  public boolean getForceFullPageScreenshot() {
    return this.forceFullPageScreenshot;
  }

  /**
   * True only while check(name, settings) runs with settings whose getStitchContent() is true.
   */
  public boolean shouldStitchContent() {
    return stitchContent;
  }

  private boolean enabledByDefault;
  /**
   * The URI constructor sets this to true, so frame screenshots are the default until a caller
   * turns this off.
   */
  private boolean forceFullPageScreenshot;
  /**
   * Shared between check, which sets and resets it, and getScreenshot, which reads it.
   */
  private boolean stitchContent = false;


  /**
   * The no-argument constructor also reaches this one, passing the default server URL.
   */
  public Eyes(URI serverUrl){
    super(serverUrl);
    this.forceFullPageScreenshot = true;
    this.enabledByDefault = false;
  }

  public Eyes() {
    this(getDefaultServerUrl());
  }


  public void open(String appName, String testName) {
    open(appName, testName, null);
  }

  /**
   * The public two-argument open always passes a null viewportSize, leaving the size choice to
   * openBase.
   */
  protected void open(String appName, String testName, RectangleSize viewportSize) {

    // A disabled instance logs and returns without opening a session.
    if (getIsDisabled()) {
      mLogger.verbose("Ignored");
      return;
    }

    openBase(appName, testName, viewportSize, null);
  }

  public void addProperty(String name, String value) {
    mProperties.add(new Property(name, value));
  }

  /**
   * Takes a snapshot of the application under test and matches it with the expected output.
   *
   * @param name     A name to be associated with the match.
   * @param target   The target for the check operation.
   */
  public void check(String name, ICheckSettings target) {
    // This method does not test getIsDisabled itself, so a null target throws here even when the
    // instance is disabled.
    ArgumentGuard.notNull(target, "checkSettings");

    mLogger.verbose("check(\"" + name + "\", checkSettings) - begin");

    // The cast requires every settings object passed in to also implement ICheckSettingsInternal;
    // any other object causes a ClassCastException.
    ICheckSettingsInternal checkSettingsInternal = (ICheckSettingsInternal) target;

    // Settings that are not Espresso targets and carry no target region fall through both branches
    // below, so no check is made for them.
    IEspressoCheckTarget espressoCheckTarget = null;
    if (target instanceof IEspressoCheckTarget) {
      espressoCheckTarget = (IEspressoCheckTarget) target;
    }

    // Set before any checkWindowBase call so that getScreenshot sees it if a screenshot is taken
    // during this call.
    stitchContent = checkSettingsInternal.getStitchContent();

    // A target region takes priority over every Espresso-specific option.
    final Region targetRegion = checkSettingsInternal.getTargetRegion();
    if (targetRegion != null) {
      checkWindowBase(new RegionProvider() {
        public Region getRegion() {
          return targetRegion;
        }
      }, name, false, target);
    } else if (espressoCheckTarget != null) {
      if (espressoCheckTarget.isGoogleMap()) {
        // Map targets use a fixed 15000 ms wait. The flag is negated, so isNotSupportMap() being
        // false selects the SupportMapFragment lookup.
        checkGoogleMapFragment(espressoCheckTarget.getId(), !espressoCheckTarget.isNotSupportMap(), name, 15000);
      } else if (espressoCheckTarget.isDialogView()) {
        final View dialogView = DeviceUtilsFactory.instance().getDialogView();
        // This early return also skips the stitchContent reset at the end of the method, leaving
        // the flag as set above until another check call changes it.
        if (dialogView == null) {
          mLogger.verbose("Dialog is not presented. Couldn't take the screenshot");
          return;
        }
        // The dialog bitmap is drawn only when getImage is invoked, not when the provider is
        // created.
        checkWindowBase(new ImageProvider() {
          @Override
          public String getImage() {
            return ImageUtils.bitmapToString(ImageUtils.getBitmapFromView(dialogView));
          }
        }, name, false, target);
      } else {
        Matcher targetViewMatcher = espressoCheckTarget.getTargetMatcher();
        View targetViewFromTarget = espressoCheckTarget.getTargetView();
        // An explicit view wins over a matcher. If neither yields a view, the check falls back to
        // the same empty region provider that checkWindow uses.
        final View targetView = (targetViewFromTarget != null) ? targetViewFromTarget :
            ((targetViewMatcher != null) ? DeviceUtilsFactory.instance().findView(targetViewMatcher) : null);

        if (targetView != null) {
          checkWindowBase(new ImageProvider() {
            @Override
            public String getImage() {
              return ImageUtils.bitmapToString(ImageUtils.getBitmapFromView(targetView));
            }
          }, name, false, target);
        }else {
          checkWindowBase(EmptyRegionProvider.INSTANCE, name, false, target);
        }
      }
    }
    // After this reset, later checkWindow or checkRegion calls, which never touch the flag, choose
    // a provider by forceFullPageScreenshot alone.
    stitchContent = false;

    mLogger.verbose("check - done!");
  }

  /**
   * Takes a snapshot of the application under test and matches it with the expected output.
   */
  public void checkWindow() {
    checkWindow(null);
  }

  /**
   * Takes a snapshot of the application under test and matches it with the expected output.
   *
   * @param tag An optional tag to be associated with the match.
   */

  @SuppressLint("DefaultLocale")
  public void checkWindow(final String tag) {
    if (getIsDisabled()) {
      mLogger.log(String.format("CheckWindow('%s'): Ignored", tag));
      return;
    }

    mLogger.log(String.format("CheckWindow('%s')", tag));

    // Uses the three-argument checkWindowBase, so no check settings are passed along, unlike in
    // check.
    super.checkWindowBase(new EmptyRegionProvider() {
    }, tag, false);
  }

  /**
   * Takes a snapshot of the application under test and matches a specific part of it with the
   * expected output.
   *
   * @param targetRegion The target region to check.
   */
  public void checkRegion(Region targetRegion) {
    checkRegion(targetRegion, null);
  }

  /**
   * Takes a snapshot of the application under test and matches a specific part of it with the
   * expected output.
   *
   * @param targetRegion The target region to check.
   * @param tag          An optional tag to be associated with the snapshot.
   */
  @SuppressLint("DefaultLocale")
  public void checkRegion(final Region targetRegion, final String tag) {
    if (getIsDisabled()) {
      mLogger.log(String.format("CheckRegion([%s], '%s'): Ignored", targetRegion, tag));
      return;
    }

    // The null test comes after the disabled test, so a disabled instance accepts a null region
    // without complaint.
    ArgumentGuard.notNull(targetRegion, "region");

    mLogger.verbose(String.format("CheckRegion([%s], '%s')", targetRegion, tag));

    super.checkWindowBase(new RegionProvider() {
      @Override
      public Region getRegion() {
        return targetRegion;
      }
    }, tag, false);
  }

  /**
   * Takes a snapshot of the region in the application under test pointed by the given matcher and matches it with the
   * expected output.
   *
   * @param targetRegionMatcher A matcher that can get the region to capture from the View.
   */
  public void checkRegion(Matcher<View> targetRegionMatcher) {
    checkRegion(targetRegionMatcher, null);
  }

  /**
   * Takes a snapshot of the region in the application under test pointed by the given matcher and matches it with the
   * expected output.
   *
   * @param targetRegionMatcher A matcher that can get the region to capture from the View.
   * @param tag                 An optional tag to be associated with the snapshot.
   */
  public void checkRegion(Matcher<View> targetRegionMatcher, String tag) {
    if (getIsDisabled()) {
      mLogger.log(String.format("CheckRegion([%s], '%s'): Ignored", targetRegionMatcher, tag));
      return;
    }

    ArgumentGuard.notNull(targetRegionMatcher, "matcher");

    mLogger.verbose(String.format("CheckRegion([%s], '%s')", targetRegionMatcher, tag));

    // The view is looked up now, but it is unwrapped and captured only when getImage runs. The
    // one-element array lets getImage replace it. For a ScrollView or NestedScrollView, the first
    // child is drawn instead of the scroll container itself.
    final View targets[] = new View[]{DeviceUtilsFactory.instance().findView(targetRegionMatcher)};
    super.checkWindowBase(new ImageProvider() {
      @Override
      public String getImage() {
        if (targets[0] instanceof ScrollView) {
          targets[0] = ((ScrollView) targets[0]).getChildAt(0);
        } else if (targets[0] instanceof NestedScrollView) {
          targets[0] = ((NestedScrollView) targets[0]).getChildAt(0);
        }
        return ImageUtils.bitmapToString(ImageUtils.getBitmapFromView(targets[0]));
      }
    }, tag, false);
  }

  public void checkElement(int viewId) {
    checkElement(viewId, null);
  }

  public void checkElement(int viewId, String tag) {
    if (getIsDisabled()) {
      mLogger.log(String.format("CheckElement(elementId, '%s'): Ignored", tag));
      return;
    }

    // If the id lookup yields null, the notNull guard in the protected overload throws.
    checkElement(DeviceUtilsFactory.instance().findView(viewId), tag);
  }

  protected void checkElement(final View element, String tag) {
    if (getIsDisabled()) {
      mLogger.log(String.format("checkElement([%s], '%s'): Ignored", element, tag));
      return;
    }

    ArgumentGuard.notNull(element, "element");

    mLogger.verbose(String.format("checkElement([%s], '%s')", element, tag));

    super.checkWindowBase(new ImageProvider() {
      @Override
      public String getImage() {
        return ImageUtils.bitmapToString(ImageUtils.getBitmapFromView(element));
      }
    }, tag, false);
  }

  /**
   * Takes a snapshot of the application under test and matches it with the
   * expected output. This snapshot include all elements in the screen.
   */
  public void checkWindowAllLayers() {
    checkWindowAllLayers(null);
  }

  /**
   * Takes a snapshot of the application under test and matches it with the expected output.
   * This snapshot include all elements in the screen.
   *
   * @param tag An optional tag to be associated with the match.
   */
  @SuppressLint("DefaultLocale")
  public void checkWindowAllLayers(final String tag) {
    if (getIsDisabled()) {
      mLogger.log(String.format("CheckWindowAllLayers('%s'): Ignored", tag));
      return;
    }

    mLogger.log(String.format("CheckWindowAllLayers('%s')", tag));

    // The trailing true is the all-layers flag, which is the only difference from checkWindow.
    super.checkWindowBase(new EmptyRegionProvider() {
    }, tag, false, true);
  }

  public void checkGoogleMapFragment(int fragmentId, boolean isSupportMapFragment) {
    // The default map wait is 15000 ms; the tag stays null.
    checkGoogleMapFragment(fragmentId, isSupportMapFragment, null, 15000);
  }

  public void checkGoogleMapFragment(int fragmentId, boolean isSupportMapFragment, long timeout) {
    checkGoogleMapFragment(fragmentId, isSupportMapFragment, null, timeout);
  }

  public void checkGoogleMapFragment(int fragmentId, boolean isSupportMapFragment, String tag) {
    checkGoogleMapFragment(fragmentId, isSupportMapFragment, tag, 15000);
  }

  @SuppressLint("DefaultLocale")
  public void checkGoogleMapFragment(int fragmentId, final boolean isSupportMapFragment, String tag, long timeout) {
    if (getIsDisabled()) {
      mLogger.log(String.format("CheckGoogleMapFragment([%d], '%b', '%s'): Ignored", fragmentId, isSupportMapFragment, tag));
      return;
    }

    mLogger.verbose(String.format("CheckGoogleMapFragment([%d], '%b', '%s')", fragmentId, isSupportMapFragment, tag));

    Activity activity = DeviceUtilsFactory.instance().getCurrentActivity();

    // A one-element array serves as the hand-off slot: the snapshot callback writes the bitmap
    // into it, and the wait loop below polls it.
    final Bitmap bitmaps[] = new Bitmap[]{null};
    try {
      // Callbacks chain from map ready to map loaded to snapshot, so the snapshot is requested
      // only after the map reports it has loaded.
      final OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(final GoogleMap googleMap) {
          googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
              googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap snapshot) {
                  bitmaps[0] = snapshot;
                }
              });
            }
          });
        }
      };

      if (isSupportMapFragment) {
        // The support path requires the current activity to be a FragmentActivity, or the cast
        // throws ClassCastException.
        final SupportMapFragment fragment = (SupportMapFragment) ((FragmentActivity) activity)
            .getSupportFragmentManager()
            .findFragmentById(fragmentId);
        // getMapAsync is posted to the UI thread with runOnUiThread, while this thread goes on to
        // the wait loop.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            fragment.getMapAsync(mapReadyCallback);
          }
        });
      } else {
        final MapFragment fragment = (MapFragment) activity
            .getFragmentManager()
            .findFragmentById(fragmentId);
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            fragment.getMapAsync(mapReadyCallback);
          }
        });
      }

      // Busy-waits until the callback stores a bitmap or timeout ms pass. With 15000, for example,
      // the loop ends about 15 s after startTime at most.
      long startTime = System.currentTimeMillis();
      while (bitmaps[0] == null && (System.currentTimeMillis() - startTime <= timeout)) {
      }

      // On timeout an exception is thrown and nothing is sent to checkWindowBase.
      if (bitmaps[0] == null) {
        throw new GoogleMapScreenshotTimeoutException("Can not get screenshot from GoogleMap");
      }

      super.checkWindowBase(new ImageProvider() {
        @Override
        public String getImage() {
          return ImageUtils.bitmapToString(bitmaps[0]);
        }
      }, tag, false);
    } catch (NoClassDefFoundError e) {
      // When the Maps classes are absent, the first use raises NoClassDefFoundError, which is
      // rethrown as PlayServicesException naming the dependency to add.
      throw new PlayServicesException("If you want to see Google Maps in your screenshots please add 'com.google.android.gms:play-services-maps:+' as dependency");
    }
  }

  public void checkGoogleMapView(int viewId) {
    checkGoogleMapView(viewId, null, 15000);
  }

  public void checkGoogleMapView(int viewId, long timeout) {
    checkGoogleMapView(viewId, null, timeout);
  }

  public void checkGoogleMapView(int viewId, String tag) {
    checkGoogleMapView(viewId, tag, 15000);
  }

  @SuppressLint("DefaultLocale")
  public void checkGoogleMapView(int viewId, String tag, long timeout) {
    if (getIsDisabled()) {
      mLogger.log(String.format("CheckGoogleMapView([%d], '%s'): Ignored", viewId, tag));
      return;
    }

    mLogger.verbose(String.format("CheckGoogleMapView([%d], '%s')", viewId, tag));

    Activity activity = DeviceUtilsFactory.instance().getCurrentActivity();

    try {
      // Looks the view up in the current activity. A null result throws ObjectNotFoundException
      // before any callback is registered.
      final MapView view = (MapView) activity.findViewById(viewId);
      if (view == null) {
        throw new ObjectNotFoundException("Can not find MapView with getId " + viewId);
      }

      final Bitmap bitmaps[] = new Bitmap[]{null};

      final OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(final GoogleMap googleMap) {
          googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
              googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap snapshot) {
                  bitmaps[0] = snapshot;
                }
              });
            }
          });
        }
      };
      // As in the fragment path, getMapAsync runs on the UI thread while this thread polls for the
      // bitmap.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          view.getMapAsync(mapReadyCallback);
        }
      });

      long startTime = System.currentTimeMillis();
      while (bitmaps[0] == null && (System.currentTimeMillis() - startTime <= timeout)) {
      }

      if (bitmaps[0] == null) {
        throw new GoogleMapScreenshotTimeoutException("Can not get screenshot from GoogleMap");
      }

      super.checkWindowBase(new ImageProvider() {
        @Override
        public String getImage() {
          return ImageUtils.bitmapToString(bitmaps[0]);
        }
      }, tag, false);
    } catch (NoClassDefFoundError e) {
      throw new PlayServicesException("If you want to see Google Maps in your screenshots please add 'com.google.android.gms:play-services-maps:+' as dependency");
    }
  }

  /**
   * If either flag is set, FrameScreenshotProvider, which scrolls and stitches, is chosen;
   * FullPageScreenshotProvider is used only when both are false. The provider's image string is
   * wrapped in an ImageScreenshot.
   */
  protected EyesScreenshot getScreenshot(boolean includeAllLayers) {
    mLogger.verbose("getScreenshot()");

    final ScreenshotProvider screenshotProvider;
    if (forceFullPageScreenshot || stitchContent) {
      mLogger.verbose("Frame screenshot requested");

      screenshotProvider = new FrameScreenshotProvider(includeAllLayers);
    } else {
      mLogger.verbose("Full page screenshot requested");
      screenshotProvider = new FullPageScreenshotProvider(includeAllLayers);
    }
    return new ImageScreenshot(mLogger, screenshotProvider.getImage());
  }

  /**
   * Wraps an already produced image string without capturing anything.
   */
  protected EyesScreenshot getScreenshot(String image) {
    mLogger.verbose("getScreenshot(Bitmap)");
    return new ImageScreenshot(mLogger, image);
  }


  protected String getTitle() {
    // The title is whatever screen name the device utilities report for the current screen.
    return DeviceUtilsFactory.instance().getCurrentScreenName();
  }
}
