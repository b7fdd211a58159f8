package com.netease.cloudmusic.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.netease.cloudmusic.coolpad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The province table that the profile editor picks a location from, read from the shipped asset.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvinceCityLoaderTest {

    @Test
    public void directCitiesAndSpecialRegionsComeFirstThenTheProvinces() {
        ProvinceCityLoader loader = ProvinceCityLoader.getInstance(RuntimeEnvironment.getApplication());
        String[] names = loader.getProvinceNames();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.directlyCity), names[0]);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.specialRegion), names[1]);
        assertEquals("广东省", loader.getNameById(440000));
        // a direct city is its own province and has no cities of its own
        assertEquals("上海市", loader.findDirectCityById(310000).getCityName());
        assertEquals(310000, loader.getIdByName("上海市"));
        assertEquals("", loader.getCityNameInProvince(310000, 310100));
        assertEquals("澳门特别行政区", loader.findSpecialCityById(820000).getCityName());
        // provinces answer to their short names too
        assertEquals(330000, loader.getIdByName("浙江"));
        assertEquals(330200, loader.getCityIdInProvince("浙江省", "宁波市"));
        assertEquals("深圳市", loader.getCityNameInProvince(440000, 440300));
        assertArrayEquals(new String[]{"成都市", "绵阳市"}, loader.getCityNames(510000));
    }
}
