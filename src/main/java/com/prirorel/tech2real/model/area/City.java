/*
 * Holds one city's code and name plus a mutable list of its districts; toString returns only the
 * name, so a City prints as its name alone.
 */
package com.prirorel.tech2real.model.area;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市
 *
 */
public final class City {

    private String code;
    private String name;
    private List<District> districts;

    /**
     * Appends with no duplicate check, into the list made by the constructor or whatever list
     * setDistricts last installed.
     */
    public void addDistrict(District district) {
        districts.add(district);
    }

    public City(String code, String name) {
        this.code = code;
        this.name = name;
        districts = new ArrayList<District>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<District> getDistricts() {
        return districts;
    }

    public void setDistricts(List<District> districts) {
        this.districts = districts;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return name;
    }
}
