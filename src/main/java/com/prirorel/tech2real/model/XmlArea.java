/*
 * Builds a province → city → district tree in one pass over a pull parser, then answers lookups by
 * name. While parsing it keeps the current province and city, so each city joins the last province
 * seen and each district joins the last city seen. Lookups scan linearly and return an empty list
 * when nothing matches.
 */
package com.prirorel.tech2real.model;

import android.content.res.XmlResourceParser;

import com.prirorel.tech2real.model.area.Area;
import com.prirorel.tech2real.model.area.City;
import com.prirorel.tech2real.model.area.District;
import com.prirorel.tech2real.model.area.Province;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Area data read from R.xml.area: &lt;province name&gt; holding &lt;city code name&gt; holding
 * &lt;district code name&gt;. A null or unreadable parser gives an empty list.
 */
public class XmlArea implements Area {

    private ArrayList<Province> provinces = new ArrayList<Province>();

    public XmlArea(XmlResourceParser parser) {
        if (parser == null) {
            return;
        }
        try {
            Province province = null;
            City city = null;
            int event = parser.getEventType();
            // Any exception ends parsing but keeps what was built so far. The finally block closes
            // the parser once parsing has started.
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    String name = parser.getAttributeValue(null, "name");
                    String code = parser.getAttributeValue(null, "code");
                    if ("province".equals(tag)) {
                        province = new Province(name);
                        provinces.add(province);
                    } else if ("city".equals(tag) && province != null) {
                        city = new City(code, name);
                        province.addCity(city);
                    } else if ("district".equals(tag) && city != null) {
                        // Each district stores its own code plus its city's code.
                        city.addDistrict(new District(code, city.getCode(), name));
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            parser.close();
        }
    }

    @Override
    public List<Province> getProvinces() {
        // Returns the live list, not a copy, so a caller that changes it changes this area.
        return provinces;
    }

    @Override
    public List<City> getCities(String provinceName) {
        for (Province province : provinces) {
            if (province.getName().equals(provinceName)) {
                // When names repeat, the first matching province wins.
                return province.getCities();
            }
        }
        // Returns a fresh empty list, so an unknown name never yields null. getDistricts relies on
        // this when the province is unknown.
        return new ArrayList<City>();
    }

    @Override
    public List<District> getDistricts(String provinceName, String cityName) {
        for (City city : getCities(provinceName)) {
            if (city.getName().equals(cityName)) {
                return city.getDistricts();
            }
        }
        return new ArrayList<District>();
    }
}
