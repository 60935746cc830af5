/*
 * Map fragment for picking a pickup point: a pin fixed at the screen center marks the point, an
 * address bar shows the reverse-geocoded current location, and a toggled list offers saved
 * favorite locations. Choosing a favorite moves the camera there and records its index, and any
 * map scroll clears that index. A long press deletes a favorite after confirmation and rebuilds
 * the list from storage. getPickedPosition converts the center pixel back to coordinates for the
 * caller.
 */
package com.talritix.xtaxi.views.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talritix.xtaxi.R;
import com.talritix.xtaxi.api.OsmApi;
import com.talritix.xtaxi.base.BaseApp;
import com.talritix.xtaxi.callbacks.Callback;
import com.talritix.xtaxi.json_models.FavoriteLocDesc;
import com.talritix.xtaxi.json_models.osm.GeocodeResponse;
import com.talritix.xtaxi.views.MapWithCustomTools;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.views.MapView;

public class MapLocationPicker extends MapWithCustomTools {
    private ImageButton favorite;
    private ListView favoriteList;

    private FavoriteLocDesc[] favoriteLocations;
    /**
     * Index of the favorite last chosen from the list, or -1 when none is chosen or the map was
     * scrolled after choosing.
     */
    private int favoriteLocationNum = -1;

    private TextView currAddressDesc;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout view = (RelativeLayout) super.onCreateView(inflater, container, savedInstanceState);
        setTopBar(inflater.inflate(R.layout.address_bar, container, false));
        // Inserting at the child count minus two keeps the last two children of the root drawn
        // above the pin.
        rootView.addView(getLocationTarget(), rootView.getChildCount() - 2);

        currAddressDesc = (TextView)rootView.findViewById(R.id.address_desc);

        initFavoriteList();
        favorite = (ImageButton)rootView.findViewById(R.id.favorite);
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap toggles the list; with no saved favorites, the empty list still toggles
                // and a toast says it is empty.
                favoriteList.setVisibility(favoriteList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

                if(BaseApp.getUserDataHolder().getFavoriteLocations().length == 0) {
                    BaseApp.toast(R.string.loc_chooser_location_empty);
                }
            }
        });

        map.setMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent scrollEvent) {
                // Any pan means the center no longer sits on the chosen favorite, so the index is
                // cleared.
                favoriteLocationNum = -1;
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent zoomEvent) {
                return false;
            }
        });

        return view;
    }

    public int getSelectedFavoriteLocationNum() {
        return favoriteLocationNum;
    }

    private void initFavoriteList() {
        favoriteList = (ListView)rootView.findViewById(R.id.favorite_list);
        favoriteList.setVisibility(View.GONE);
        // Reloaded from storage on every call, so after a deletion the array and the new adapter
        // keep the same order and list positions index straight into the array.
        favoriteLocations = BaseApp.getUserDataHolder().getFavoriteLocations();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);

        for(FavoriteLocDesc loc : favoriteLocations) {
            adapter.add(loc.getName());
        }

        favoriteList.setAdapter(adapter);

        favoriteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                moveCameraToLocation(favoriteLocations[position].getLat(), favoriteLocations[position].getLng());
                favoriteLocationNum = position;
                favoriteList.setVisibility(View.GONE);
            }
        });

        favoriteList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int num, long l) {
                showConfirmDialog(num);
                // Returning true consumes the long press, so it does not also fire as a normal
                // item click.
                return true;
            }
        });
    }

    public IGeoPoint getPickedPosition() {
        MapView.Projection projection = map.getProjection();

        Point center = getCenterPoint();
        // The center pixel of the root view, for example (540, 960) on a 1080x1920 view, is
        // projected to a geo point; this is where the pin's tip sits.
        return projection.fromPixels(center.x, center.y);
    }

    private Point getCenterPoint() {
        Point p = new Point();

        p.x = rootView.getWidth()/2;
        p.y = rootView.getHeight()/2;

        return p;
    }

    private void geocodeAndDisplay() {
        try {
            // Addresses are requested in Russian and the short display name is put in the address
            // bar; a response lacking an address is caught and only logged.
            new OsmApi(BaseApp.api.getQueue())
                    .reverseGeocode(currentLocation.getLatitude(), currentLocation.getLongitude(), "ru", new Callback() {
                        @Override
                        public void call(Object... responseBody) {
                            GeocodeResponse response = (GeocodeResponse) responseBody[0];

                            try {
                                currAddressDesc.setText(response.getAddress().getSimplyDisplayName());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, null, null);
        } catch (NullPointerException ex) {
            //if current location is null, geocoded current location, throw NPE
        }
    }

    @Override
    protected void onCurrentLocationChanged(Location location) {
        super.onCurrentLocationChanged(location);

        // Every current-location update starts a fresh reverse geocode for the address bar text.
        geocodeAndDisplay();
    }

    private View getLocationTarget() {
        ImageView imageView = new ImageView(getActivity());
        imageView.setImageResource(R.drawable.user_pin);

        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        LinearLayout linearLayout = new LinearLayout(getActivity());
        // Bottom padding equals the pin image height, so the centered container is twice as tall
        // as the image and the image's bottom edge, the pin tip, lands exactly on the view's
        // center.
        linearLayout.setPadding(0, 0, 0, imageView.getDrawable().getIntrinsicHeight());
        linearLayout.setLayoutParams(relativeParams);
        linearLayout.addView(imageView);

        return linearLayout;
    }

    private void showConfirmDialog(final int num) {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.warning_are_you_sure_to_remove_favorite)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        deleteFavorite(num);
                        // The list is rebuilt so its adapter and array match the shortened stored
                        // list.
                        initFavoriteList();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }).show();
    }

    private void deleteFavorite(int num) {
        FavoriteLocDesc[] locDesc = BaseApp.getUserDataHolder().getFavoriteLocations();

        // Copies every entry except index num into an array one shorter; for three entries and num
        // 1, the result holds the old entries 0 and 2. num must be a valid index into the stored
        // list.
        FavoriteLocDesc[] newDesc = new FavoriteLocDesc[locDesc.length - 1];
        for(int i = 0, j = 0; i < locDesc.length; i++) {
            if(i != num) {
                newDesc[j] = locDesc[i];
                j++;
            }
        }

        BaseApp.getUserDataHolder().saveFavoriteLocations(newDesc);
        // Cleared because list positions shift after the removal.
        favoriteLocationNum = -1;
    }
}
