/*
 * Captures Google Maps content for screenshots by asking each map for a snapshot through a chain
 * of callbacks: getMapAsync, then the map-loaded callback, then the snapshot callback. getMapAsync
 * is always posted to the UI thread. One path finds maps in an activity's view tree or support
 * fragments and paints each snapshot into a given screenshot at the map's position. The other two
 * return a single snapshot of a map fragment or MapView looked up by id. Once a request is made,
 * the calling thread spins on a one-element array until a callback fills it or a time limit
 * passes, and a missing maps library ends the call with a log hint.
 */
package com.applitools.eyes.android.components.androidx;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.applitools.eyes.android.common.exceptions.ObjectNotFoundException;
import com.applitools.eyes.android.common.logger.Logger;
import com.applitools.eyes.android.components.IComponentsProvider;
import com.applitools.eyes.android.components.ViewsUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;
import java.util.List;

class GoogleMapsHelper {

    /**
     * Finds MapViews under the activity's decor view and, for found views that are not MapViews, a
     * SupportMapFragment of a FragmentActivity, then overlays each map's snapshot onto
     * originalScreenshot in place; nothing is returned. withStatusBar and withActionBar say
     * whether originalScreenshot includes those bars, which sets the vertical offset of each map.
     */
    static void checkActivityForGoogleMaps(final Activity activity, final boolean withStatusBar, final boolean withActionBar, final Bitmap originalScreenshot, final IComponentsProvider componentsProvider, Logger logger) throws ObjectNotFoundException {
        try {
            // Fails fast when the maps library is not on the classpath
            Class.forName("com.google.android.gms.maps.GoogleMap");
            View decorView = componentsProvider.getDecorView(activity);
            List<Class> types = new ArrayList<>();
            // Loading MapView by name makes a missing library raise ClassNotFoundException here,
            // which the catch at the end turns into a log hint.
            Class mapView = Class.forName("com.google.android.gms.maps.MapView");
            types.add(mapView);
            List<View> views = ViewsUtils.findAll((ViewGroup) decorView, types);
            // Set whenever a snapshot request is posted; only then does the method wait at the
            // end.
            boolean differentThreadMapHandler = false;
            // One-element array so the anonymous callbacks, which can only capture effectively
            // final locals, can report back; it is set to originalScreenshot once a snapshot has
            // been drawn.
            final Bitmap[] tmpBitmap = new Bitmap[]{null};
            if (!views.isEmpty()) {
                for (View view : views) {
                    if (view instanceof MapView) {
                        final View finalMapView = view;
                        // Taken on the calling thread when the scan runs; index 0 is used as the x
                        // and index 1 as the y of the drawn snapshot.
                        final int[] locationAndSize = componentsProvider.getViewPositionAndSize(view);
                        final OnMapReadyCallback onMapReadyCallback = new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(final GoogleMap googleMap) {
                                // The snapshot is requested only after the map reports it has
                                // finished loading, so it is not taken before the map is rendered.
                                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                    @Override
                                    public void onMapLoaded() {
                                        googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                                            @Override
                                            public void onSnapshotReady(Bitmap bitmap) {
                                                Canvas canvas = new Canvas(originalScreenshot);
                                                // The position is in screen coordinates. When the
                                                // screenshot leaves out the bars, their heights are
                                                // subtracted, e.g. y 300, status bar 63, action bar
                                                // 147 gives top 90. The action bar is left out only
                                                // together with the status bar.
                                                int top = locationAndSize[1];
                                                if (!withStatusBar) {
                                                    top = top - componentsProvider.getStatusBarHeight(activity);
                                                }
                                                if (!withStatusBar && !withActionBar) {
                                                    top = top - componentsProvider.getApplicationBarHeight(activity);
                                                }
                                                // The snapshot is drawn unscaled with its top-left
                                                // corner at the map's adjusted position.
                                                canvas.drawBitmap(bitmap, locationAndSize[0], top, null);
                                                // Marks completion for the wait loop below; any
                                                // single drawn snapshot ends that wait, even if
                                                // other requests are still pending.
                                                tmpBitmap[0] = originalScreenshot;
                                            }
                                        });
                                    }
                                });
                            }
                        };
                        differentThreadMapHandler = true;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((MapView) finalMapView).getMapAsync(onMapReadyCallback);
                            }
                        });
                        continue;
                    } else if (activity instanceof FragmentActivity) {
                        List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
                        if (fragments != null && !fragments.isEmpty()) {
                            for (final Fragment fragment : fragments) {
                                if (fragment instanceof SupportMapFragment) {
                                    View mapFragment = fragment.getView();
                                    final int[] locationAndSize = componentsProvider.getViewPositionAndSize(mapFragment);
                                    final OnMapReadyCallback onMapReadyCallback = new OnMapReadyCallback() {
                                        @Override
                                        public void onMapReady(final GoogleMap googleMap) {
                                            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                                @Override
                                                public void onMapLoaded() {
                                                    googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                                                        @Override
                                                        public void onSnapshotReady(Bitmap bitmap) {
                                                            Canvas canvas = new Canvas(originalScreenshot);
                                                            // Same offset rule as for a MapView above: screen y
                                                            // minus the bar heights the screenshot leaves out.
                                                            int top = locationAndSize[1];
                                                            if (!withStatusBar) {
                                                                top = top - componentsProvider.getStatusBarHeight(activity);
                                                            }
                                                            if (!withStatusBar && !withActionBar) {
                                                                top = top - componentsProvider.getApplicationBarHeight(activity);
                                                            }
                                                            canvas.drawBitmap(bitmap, locationAndSize[0], top, null);
                                                            tmpBitmap[0] = originalScreenshot;
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    };
                                    differentThreadMapHandler = true;
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((SupportMapFragment) fragment).getMapAsync(onMapReadyCallback);
                                        }
                                    });
                                    // Only the first SupportMapFragment in the list is handled for
                                    // each outer view.
                                    break;
                                }
                            }
                        } else {
                            // A null or empty fragment list ends the whole method at once,
                            // skipping the wait below even if earlier MapView requests were
                            // posted.
                            return;
                        }
                    }
                }
            }
            // Busy-waits without sleeping until a snapshot has been drawn or more than 30 seconds
            // (1000 * 30 ms) pass; on timeout it returns quietly and the screenshot keeps whatever
            // was there before.
            if (differentThreadMapHandler) {
                long start = System.currentTimeMillis();
                while (true) {
                    if (tmpBitmap[0] != null) {
                        return;
                    }
                    long passedTime = System.currentTimeMillis() - start;
                    if (passedTime > 1000 * 30) {
                        return;
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            // Both catches cover a missing maps library: ClassNotFoundException from the
            // Class.forName lookups, NoClassDefFoundError from direct use of maps types.
            logger.log("If you want to see Google Maps in your screenshots please add 'com.google.android.gms:play-services-maps:+' as dependency");
        } catch (NoClassDefFoundError error) {
            logger.log("If you want to see Google Maps in your screenshots please add 'com.google.android.gms:play-services-maps:+' as dependency");
        }
    }


    /**
     * Returns a snapshot of the map fragment with id fragmentId, or null if none arrives within
     * timeout milliseconds. The fragment is looked up in the support fragment manager when
     * isSupportMapFragment is true, which needs a FragmentActivity, and in the framework fragment
     * manager otherwise.
     */
    static Bitmap getGoogleMapFragmentScreenshot (final Activity activity, int fragmentId, boolean isSupportMapFragment, long timeout, Logger logger) {
        final Bitmap[] tmpBitmap = new Bitmap[]{null};
        try {
            final OnMapReadyCallback onMapReadyCallback = new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                                @Override
                                public void onSnapshotReady(Bitmap bitmap) {
                                    // Stores the raw snapshot; unlike the activity scan, nothing
                                    // is drawn onto another bitmap.
                                    tmpBitmap[0] = bitmap;
                                }
                            });
                        }
                    });

                }

            };

            if (isSupportMapFragment) {
                // The fragment is looked up on the calling thread; only getMapAsync is moved to
                // the UI thread.
                final SupportMapFragment supportMapFragment = (SupportMapFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(fragmentId);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        supportMapFragment.getMapAsync(onMapReadyCallback);
                    }
                });
            } else {
                final MapFragment mapFragment = (MapFragment) activity.getFragmentManager().findFragmentById(fragmentId);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mapFragment.getMapAsync(onMapReadyCallback);
                    }
                });
            }

            // Spins until the snapshot arrives or more than timeout ms pass, e.g. timeout 5000
            // gives up just after 5 seconds and the method returns null.
            long start = System.currentTimeMillis();
            while (true) {
                if (tmpBitmap[0] != null) {
                    break;
                }
                long passedTime = System.currentTimeMillis() - start;
                if (passedTime > timeout) {
                    break;
                }
            }
        } catch (NoClassDefFoundError error) {
            // Only a missing maps class is caught here; other exceptions reach the caller.
            showMapsError(logger);
        }
        return tmpBitmap[0];
    }


    /**
     * Returns a snapshot of the MapView with id mapViewId, or null for an id of 0, for a missing
     * maps library, or when no snapshot arrives within timeout milliseconds.
     */
    static Bitmap getGoogleMapViewScreenshot(final Activity activity, int mapViewId, long timeout, Logger logger) {
        final Bitmap[] tmpBitmap = new Bitmap[]{null};
        if (mapViewId == 0) {
            return null;
        }
        try {
            // The view is found on the calling thread; only getMapAsync runs on the UI thread.
            final com.google.android.gms.maps.MapView mapView = (com.google.android.gms.maps.MapView) activity.findViewById(mapViewId);
            if (mapView == null) {
                // Not caught by the NoClassDefFoundError handler, so an absent view reaches the
                // caller; since the method declares no throws clause, this exception type must be
                // unchecked.
                throw new ObjectNotFoundException("Can not find MapView with getId " + mapViewId);
            }
            OnMapReadyCallback onMapReadyCallback = new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                                @Override
                                public void onSnapshotReady(Bitmap bitmap) {
                                    tmpBitmap[0] = bitmap;
                                }
                            });
                        }
                    });

                }

            };
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mapView.getMapAsync(onMapReadyCallback);
                }
            });

            // Same spin-wait as for map fragments: it stops at the first snapshot or once more
            // than timeout ms have passed.
            long start = System.currentTimeMillis();
            while (true) {
                if (tmpBitmap[0] != null) {
                    break;
                }
                long passedTime = System.currentTimeMillis() - start;
                if (passedTime > timeout) {
                    break;
                }
            }
        } catch (NoClassDefFoundError error) {
            showMapsError(logger);
        }
        return tmpBitmap[0];
    }

    /**
     * Shared log hint for the two by-id methods; the activity scan logs the same text inline.
     */
    static void showMapsError(Logger logger) {
        logger.log("If you want to see Google Maps in your screenshots please add 'com.google.android.gms:play-services-maps:+' as dependency");
    }

}
