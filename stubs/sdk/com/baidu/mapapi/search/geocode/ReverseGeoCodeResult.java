// Stand-in for Baidu Map SDK's ReverseGeoCodeResult: the address found for a point.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
    private final LatLng mLocation;
    private final String mAddress;
    private final AddressComponent mAddressDetail = new AddressComponent();

    ReverseGeoCodeResult(LatLng location, String address, String city) {
        mLocation = location;
        mAddress = address;
        mAddressDetail.city = city;
    }

    /**
     * Holds only city here; the SDK's AddressComponent also has province, district and street.
     */
    public static class AddressComponent {
        public String city;
    }

    public LatLng getLocation() {
        return mLocation;
    }

    public String getAddress() {
        return mAddress;
    }

    public AddressComponent getAddressDetail() {
        return mAddressDetail;
    }
}
