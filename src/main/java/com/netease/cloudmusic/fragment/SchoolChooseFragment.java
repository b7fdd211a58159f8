/*
 * Lets the user pick a school and returns it to the host activity through setResult, then finishes
 * it. Schools come from a nearby list fetched by coordinates, or from a keyword search shown in a
 * second list. Coordinates are either passed in the arguments or obtained from LocationHelper.
 * Double.MIN_VALUE marks a coordinate as unknown, and onResume starts a location request while
 * either one is unknown. A lazily inflated GPS prompt shows progress, asks the user to enable GPS,
 * or offers a retry after a failed fix.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.adapter.BaseListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.LocationHelper;
import com.netease.cloudmusic.utils.LogWriter;

import java.util.ArrayList;
import java.util.List;

public class SchoolChooseFragment extends BaseFragment {

    private View rootView;
    private View nearbySection;
    private PagerListView schoolList, searchResultList;

    /**
     * Double.MIN_VALUE is the smallest positive double and acts as the "not located yet" marker
     * for both coordinates.
     */
    private double latitude = Double.MIN_VALUE;
    private double longitude = Double.MIN_VALUE;
    private View gpsPromptView;

    private LocationHelper.LocationCallback locationListener;
    /**
     * Holds the latest trimmed, lower-cased keyword; the search loader reads it when it fetches.
     */
    private String searchKeyword;

    @Override
    protected void loadData(Bundle bundle) {
        // Only the nearby list is loaded here; the search list loads from filterSchools.
        schoolList.load();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the callback so a pending location result does not reach this destroyed
        // fragment.
        LocationHelper.getInstance().removeCallback(locationListener);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        locationListener = new LocationHelper.LocationCallback() {
            @Override
            public void onLocation(double lat, double lon) {
                // A result carrying the unknown marker shows the prompt with STATE_LOCATED. That
                // value is neither LOCATING nor FAILED, so showGpsPrompt shows the locate-failed
                // text with a retry.
                if (lat == Double.MIN_VALUE || lon == Double.MIN_VALUE) {
                    showGpsPrompt(LocationState.STATE_LOCATED);
                } else {
                    // A real fix is stored, the prompt is hidden, the list is shown and the nearby
                    // schools are reloaded with the new coordinates.
                    latitude = lat;
                    longitude = lon;
                    gpsPromptView.setVisibility(View.GONE);
                    schoolList.setVisibility(View.VISIBLE);
                    reload(null);
                }
            }
        };

        rootView = inflater.inflate(R.layout.fragment_school_choose, container, false);
        getActivity().setTitle(getString(R.string.chooseSchool));

        searchResultList = (PagerListView) rootView.findViewById(R.id.schoolsListViewForSearch);
        applyBackground(searchResultList);
        searchResultList.addEmptyToast();
        bindRetryListener(searchResultList.getEmptyToast());

        schoolList = (PagerListView) rootView.findViewById(R.id.schoolsListView);
        schoolList.addEmptyToast();
        bindRetryListener(schoolList.getEmptyToast());

        nearbySection = inflater.inflate(R.layout.common_section, null);
        ((TextView) nearbySection.findViewById(R.id.sectionName)).setText(getString(R.string.nearbySchool));
        schoolList.addHeaderView(nearbySection);

        // The "nearby" header stays hidden until the first load completes.
        nearbySection.setVisibility(View.GONE);
        schoolList.setDataLoader(new PagerListView.DataLoader() {

            @Override
            public void onDataLoaded(PagerListView pagerListView, List list) {
                // The header appears after every completed load, even one with no schools, where
                // the no-result message shows below it.
                nearbySection.setVisibility(View.VISIBLE);

                // Nearby schools come in one request, so paging is switched off.
                schoolList.markNoMoreData();
                if (list == null || list.size() == 0) {
                    schoolList.showEmptyResource(R.string.noResult);
                }

            }

            @Override
            public void onLoadError(Throwable throwable) {
                // The failure message with retry is shown only when no rows are on screen; rows
                // that are already shown stay.
                if (schoolList.getRealAdapter().isEmpty()) {
                    schoolList.showEmptyResourceWithState(R.string.loadFailClick, true);
                }
            }

            @Override
            public List fetchList() {
                // This local list shadows the schoolList field inside fetchList.
                List<SchoolItem> schoolList = new ArrayList<SchoolItem>();
                List<Pair<String, Long>> pairs = ApiClient.getInstance().getNearbySchools(longitude, latitude);
                if (pairs.size() == 0) {
                    // null tells the loader that no nearby school was found
                    schoolList = null;
                } else {

                    for (Pair<String, Long> item : pairs) {
                        // Each pair carries the school name first and its id second.
                        SchoolItem schoolItem = new SchoolItem(item.first, item.second);
                        schoolList.add(schoolItem);
                    }
                }

                return schoolList;
            }
        });
        schoolList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Positions below the header count belong to the "nearby" header and are ignored.
                if (position < schoolList.getHeaderViewsCount()) {
                    return;
                } else {
                    LogWriter.logEvent("m1582");
                    SchoolItem schoolItem = (SchoolItem) adapterView.getItemAtPosition(position);
                    returnChosenSchool(schoolItem.name, schoolItem.id);
                }
            }
        });

        schoolList.setAdapter(new SchoolAdapter(getActivity()));
        searchResultList.setDataLoader(new PagerListView.DataLoader() {

            @Override
            public List fetchList() {
                // The field is read once, so this whole request uses a single keyword even if
                // filterSchools changes it meanwhile.
                String currentKeyword = searchKeyword;
                List<SchoolItem> itemList = new ArrayList<SchoolItem>();
                for (Pair<String, Long> pair : ApiClient.getInstance().searchSchools(currentKeyword)) {
                    itemList.add(new SchoolItem(pair.first, pair.second));
                }
                return itemList;
            }

            @Override
            public void onDataLoaded(PagerListView pagerListView, List list) {
                searchResultList.markNoMoreData();
            }

            @Override
            public void onLoadError(Throwable throwable) {
                if (searchResultList.getRealAdapter().isEmpty()) {
                    searchResultList.showEmptyResourceWithState(R.string.loadFailClick, true);
                }
            }
        });
        searchResultList.setAdapter(new SchoolAdapter(getActivity()));
        searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                LogWriter.logEvent("m1583");
                // The search list has no header rows, so every position maps to a school.
                SchoolItem schoolItem = (SchoolItem) adapterView.getItemAtPosition(position);
                returnChosenSchool(schoolItem.name, schoolItem.id);
            }
        });
        Bundle bundle = getArguments();

        // With arguments present, the given coordinates are used and loaded at once.
        // Bundle.getDouble returns 0.0 for a missing key, which is not the unknown marker, so
        // onResume will then not request a location.
        if (bundle != null) {
            latitude = bundle.getDouble("intent_extra_key_latitude");
            longitude = bundle.getDouble("intent_extra_key_longitude");
            reload(null);

        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Location is requested only while either coordinate is still the unknown marker.
        if (latitude == Double.MIN_VALUE || longitude == Double.MIN_VALUE) {
            checkLocationPermission();
        }
    }

    public void filterSchools(String keyword) {
        // The keyword must not be null. For example, "  Peking " becomes "peking".
        keyword = keyword.trim().toLowerCase();
        searchKeyword = keyword;
        // An empty keyword hides the search list and leaves the nearby list in view.
        if (TextUtils.isEmpty(keyword)) {
            searchResultList.setVisibility(View.GONE);
        } else {
            if (searchResultList.getVisibility() != View.VISIBLE) {
                searchResultList.setVisibility(View.VISIBLE);
            }
            // Previous results are cleared before the new search, so results from two keywords
            // never mix.
            searchResultList.clearData();
            searchResultList.load();

        }
    }

    private void returnChosenSchool(String schoolName, long schoolId) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("choosedSchool", schoolName);
        returnIntent.putExtra("choosedSchoolId", schoolId);
        // The unknown marker is sent as 0 for both coordinates; the key names are used exactly as
        // written.
        returnIntent.putExtra("locationLongtitude", longitude == Double.MIN_VALUE ? 0 : longitude);
        returnIntent.putExtra("locationLatitude", latitude == Double.MIN_VALUE ? 0 : latitude);
        getActivity().setResult(Activity.RESULT_OK, returnIntent);
        getActivity().finish();
    }

    private void checkLocationPermission() {

        // With GPS off, the prompt offers to open location settings; with GPS on, it shows
        // "locating" and requests a fix whose result arrives in locationListener.
        if (!LocationHelper.isGpsEnabled()) {
            showGpsPrompt(LocationState.STATE_FAILED);
        } else {
            showGpsPrompt(LocationState.STATE_LOCATING);
            LocationHelper.getInstance().requestLocation(locationListener);
        }
    }

    private void showGpsPrompt(int state) {

        // The ViewStub can be inflated only once, so the inflated view is cached and reused for
        // later states.
        if (gpsPromptView == null) {
            gpsPromptView = ((ViewStub) rootView.findViewById(R.id.openGpsPrompt)).inflate();

        }
        // In the night theme, the prompt's background image is swapped for the night variant.
        if (getThemeManager().isNightTheme()) {
            ImageView imageView = (ImageView) gpsPromptView.findViewById(R.id.openGpsPromptBackground);
            imageView.setImageResource(R.drawable.search_pic_location_night);
        }
        TextView openGpsButton = (TextView) gpsPromptView.findViewById(R.id.openGpsButton);
        if (state == LocationState.STATE_LOCATING) {
            openGpsButton.setBackgroundDrawable(null);
            openGpsButton.setText(R.string.gpsLocating);
        } else if (state == LocationState.STATE_FAILED) {
            DeviceUtils.setBackgroundResourceKeepPadding(openGpsButton, getThemeManager().isNightTheme() ? R.drawable.follow_btn_night_selector : R.drawable.follow_btn_selector);
            openGpsButton.setText(R.string.openGpsAndSearchNearbySchools);
            openGpsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogWriter.logEvent("m1581");
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    Activity activity = getActivity();
                    // Starts the settings screen only if some activity can handle the intent,
                    // which avoids ActivityNotFoundException.
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(intent);
                    }
                }
            });
        } else {
            openGpsButton.setBackgroundDrawable(null);
            SpannableString str = new SpannableString(getString(R.string.gpsLocateFail));
            // Styles the text from the last newline to the end, which is the message's final line,
            // in grey at 0.8 size. For example, a 30-character text whose last "\n" is at index 18
            // gets spans over 18..30.
            int start = str.toString().lastIndexOf("\n");
            int end = str.toString().length();
            str.setSpan(new ForegroundColorSpan(0xff999999), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new RelativeSizeSpan(0.8f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            openGpsButton.setText(str);
            openGpsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retry runs the GPS check again, which either shows the settings prompt or
                    // starts a new request.
                    checkLocationPermission();
                }
            });
        }
        // The prompt is shown for every state; only a successful fix in locationListener hides it.
        gpsPromptView.setVisibility(View.VISIBLE);
    }

    /**
     * Plain name and id pair shared by both lists' adapters and returned through
     * returnChosenSchool.
     */
    private class SchoolItem {
        String name;
        long id;

        public SchoolItem(String schoolName, long schoolId) {
            name = schoolName;
            id = schoolId;
        }
    }

    private class SchoolViewHolder {
        TextView nameView;

        public SchoolViewHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.schoolName);
        }

        public void bind(SchoolItem item) {
            nameView.setText(item.name);
        }
    }

    private class SchoolAdapter extends BaseListAdapter<SchoolItem> {

        public SchoolAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SchoolViewHolder holder;
            if (convertView == null || convertView.getTag() == null) {
                // Inflating against the parent without attaching keeps the row's layout params
                // from the XML.
                convertView = LayoutInflater.from(context).inflate(R.layout.choose_school_item, parent, false);
                holder = new SchoolViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (SchoolViewHolder) convertView.getTag();
            }
            holder.bind(getItem(position));
            return convertView;
        }
    }

    /**
     * State codes accepted by showGpsPrompt; any value other than LOCATING or FAILED falls into
     * the locate-failed branch.
     */
    public static class LocationState {
        public static int STATE_LOCATING = 1;
        public static int STATE_LOCATED = 2;
        public static int STATE_FAILED = 3;
    }

}
